/*
 * Pairs a Play Billing response code with its debug message so callers can test for success and
 * log both; the package-private constructor copies the two values out of the library's own result
 * type.
 */
package net.elrenor.gobrowserkiosklockdown.util;

import com.android.billingclient.api.BillingClient;

/**
 * The outcome of a BillingHelper operation: the Play Billing response code and its message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    BillingResult(com.android.billingclient.api.BillingResult result) {
        this(result.getResponseCode(), result.getDebugMessage());
    }

    public boolean isSuccess() {
        // Only the library's OK code counts as success; every other code makes isFailure true.
        return response == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
