package net.elrenor.gobrowserkiosklockdown.util;

/**
 * Unchecked, so it can be caught around code that declares no exception (ChatAdminActivity).
 */
public class SettingsException extends RuntimeException {
}
