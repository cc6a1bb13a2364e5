package net.elrenor.gobrowserkiosklockdown.util;

/**
 * Samsung Knox licence keys: licenseKey is the Knox licence key (activate and deactivate), licenseSignature
 * the backwards-compatible key used below Knox API 22. No key is shipped: both are empty, so the licence
 * activation is refused.
 */
public class LicenseKeys {
    public static String licenseKey = "";

    public static String licenseSignature = "";
}
