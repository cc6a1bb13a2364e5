/*
 * Wraps BillingClient behind listener interfaces that receive this package's BillingResult,
 * Purchase, SkuDetails and Inventory types. The constructor builds the client with a purchases
 * listener that forwards to the listener the latest launchPurchaseFlow stored. startSetup connects
 * and reports once through finishSetup. Queries, consumes and purchases all use that one client,
 * so they depend on the connection setup made. dispose ends it and drops both stored listeners.
 */
package net.elrenor.gobrowserkiosklockdown.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing on the Play Billing Library (BillingClient). Where no Play Store billing service
 * can be bound (as under Robolectric), setup reports BILLING_UNAVAILABLE at once and every later
 * call reports SERVICE_DISCONNECTED, so nothing is bought or owned.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";

    BillingClient billingClient;
    /**
     * Passed into every wrapped Purchase this helper creates.
     */
    String publicKey;
    boolean debugLogging = false;
    /**
     * Cleared by finishSetup after its first report.
     */
    SetupFinishedListener setupListener;
    /**
     * Holds one listener at a time; a new launchPurchaseFlow replaces it.
     */
    PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** BillingClient runs its calls side by side, so this is never thrown; the callers catch it. */
    public static class AsyncInProgressException extends Exception {
    }

    public BillingHelper(Context context, String base64PublicKey) {
        publicKey = base64PublicKey;
        billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                logDebug("Purchases updated: " + result.getResponseCode());
                // With no listener stored, such as after dispose, updates are only logged.
                if (purchaseListener == null) return;
                // Any non-OK code, including a user cancel, gives one callback with a null
                // Purchase.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    purchaseListener.onIabPurchaseFinished(new BillingResult(result), null);
                    return;
                }
                // On OK, each purchase gets its own callback with the same result; an empty list
                // gives none.
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    purchaseListener.onIabPurchaseFinished(new BillingResult(result), new Purchase(purchase, publicKey));
                }
            }
        }).enablePendingPurchases().build();
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    void logDebug(String msg) {
        if (debugLogging) Log.d(TAG, msg);
    }

    /**
     * Connects to the store's billing service. The listener hears the outcome once; a disconnection
     * before setup finished counts as a failed setup (SERVICE_DISCONNECTED).
     */
    public void startSetup(SetupFinishedListener listener) {
        setupListener = listener;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                logDebug("Setup finished: " + result.getResponseCode() + " " + result.getDebugMessage());
                // Both connection outcomes go through finishSetup, so the listener hears only the
                // first of them.
                finishSetup(new BillingResult(result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.");
                finishSetup(new BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected."));
            }
        });
    }

    /**
     * The listener is taken and cleared before it is called. A disconnect after setup therefore
     * finds null and is not reported. A listener that calls startSetup again from its callback
     * keeps the new listener it set.
     */
    void finishSetup(BillingResult result) {
        SetupFinishedListener listener = setupListener;
        setupListener = null;
        if (listener != null) listener.onIabSetupFinished(result);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only; no product details are fetched.
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Asks the store for the owned in-app purchases and, when querySkuDetails is set, for the
     * details of the in-app products moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(final com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                // The purchase list is read whatever the result code. The map is keyed by product
                // ID, so a purchase with several products appears under each one, and a later
                // purchase of the same product overwrites the earlier entry.
                final Inventory inventory = new Inventory();
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    for (String sku : purchase.getProducts()) {
                        inventory.purchaseMap.put(sku, new Purchase(purchase, publicKey));
                    }
                }
                // Stops with the purchases-only inventory when details are not wanted, no IDs are
                // given or the purchase query failed. The reported result is then the purchase
                // query's.
                if (!querySkuDetails || moreSkus == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onQueryInventoryFinished(new BillingResult(result), inventory);
                    return;
                }
                // Every requested ID is queried as an in-app product.
                List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
                for (String sku : moreSkus) {
                    products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
                }
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(com.android.billingclient.api.BillingResult detailsResult, List<ProductDetails> details) {
                        for (ProductDetails product : details) {
                            try {
                                // Each product is rebuilt as a JSON string with productId, type,
                                // title and description for SkuDetails. price is added only when a
                                // one-time offer exists.
                                JSONObject json = new JSONObject().put("productId", product.getProductId()).put("type", product.getProductType())
                                        .put("title", product.getTitle()).put("description", product.getDescription());
                                if (product.getOneTimePurchaseOfferDetails() != null) {
                                    json.put("price", product.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                }
                                inventory.skuMap.put(product.getProductId(), new SkuDetails(product.getProductType(), json.toString()));
                            } catch (JSONException e) {
                                logDebug("Bad product details: " + e);
                            }
                        }
                        // This reports the details query's result, not the purchase query's, even
                        // though the inventory holds both.
                        listener.onQueryInventoryFinished(new BillingResult(detailsResult), inventory);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        // Consumes by the token of the wrapped BillingClient purchase; the listener gets back the
        // same wrapper it passed in.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken) {
                listener.onConsumeFinished(purchase, new BillingResult(result));
            }
        });
    }

    /**
     * Looks up the product, then opens the store's purchase screen; the outcome reaches the
     * listener through the PurchasesUpdatedListener. BillingClient brings the result back itself,
     * so requestCode and extraData are not used.
     */
    public void launchPurchaseFlow(final Activity act, String sku, String itemType, int requestCode, final PurchaseFinishedListener listener, String extraData) {
        // Stored before the query so that onPurchasesUpdated can reach it when the store screen
        // closes.
        purchaseListener = listener;
        // itemType goes straight in as the BillingClient product type, so it must be one of that
        // library's type strings.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(itemType).build();
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(com.android.billingclient.api.BillingResult result, List<ProductDetails> details) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
                    // An OK reply with no details becomes ITEM_UNAVAILABLE; any other failure
                    // keeps its own code. The debug message is carried over in both cases.
                    int response = result.getResponseCode() == BillingClient.BillingResponseCode.OK ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : result.getResponseCode();
                    listener.onIabPurchaseFinished(new BillingResult(response, result.getDebugMessage()), null);
                    return;
                }
                // Only the first returned product is used.
                BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build();
                com.android.billingclient.api.BillingResult launch = billingClient.launchBillingFlow(act, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams)).build());
                // Only a failed launch is reported here; a launched flow reports through
                // onPurchasesUpdated.
                if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onIabPurchaseFinished(new BillingResult(launch), null);
                }
            }
        });
    }

    /** The purchase result comes back through BillingClient, not onActivityResult: never handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so callers go on handling the activity result themselves.
        return false;
    }

    /** BillingClient keeps no operation of this helper waiting, so there is nothing to cancel. */
    public void cancelAsync() {
    }

    public void dispose() {
        // The listeners are cleared after ending the connection, so late purchase updates and
        // setup reports reach no listener.
        billingClient.endConnection();
        purchaseListener = null;
        setupListener = null;
    }
}
