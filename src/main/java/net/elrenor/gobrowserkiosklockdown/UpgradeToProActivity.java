/*
 * Runs the pro-upgrade screen. It shows the device ID, sells the "upgrade_to_pro" in-app product
 * through BillingHelper, and reports completed orders to the app server. onCreate fills the views
 * from stored settings (order_id, order_date, upgrade_status) and starts billing setup. When setup
 * finishes, the inventory listener either consumes an owned upgrade or shows the product title so
 * that Buy can work. Consumption stores the order, sets upgrade_status to "1" and then calls
 * resendPendingOrder, which posts to order.php. When the phone-state permission is granted and the
 * device is not upgraded, fetch_record.php is asked for a past upgrade for this device ID.
 * Callbacks share state through AppUtils settings and the orderId field, and they stop early once
 * onDestroy has set billingHelper to null.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.pojo.ResponseBean;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.BillingHelper;
import net.elrenor.gobrowserkiosklockdown.util.BillingResult;
import net.elrenor.gobrowserkiosklockdown.util.Inventory;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;
import net.elrenor.gobrowserkiosklockdown.util.Purchase;
import net.elrenor.gobrowserkiosklockdown.util.SkuDetails;
import net.elrenor.gobrowserkiosklockdown.util.ThemeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeToProActivity extends AppCompatActivity {
    /**
     * Buy section. onCreate hides it when offline, it is hidden when upgraded or when no
     * permissions are granted, and it is made INVISIBLE after a consumption.
     */
    public LinearLayout linearInAppPurchase;

    TextView macIdText;
    ProgressDialog progressDialog;
    ActionBar actionBar;
    String deviceId;

    /**
     * Read only by a consumption log line in this class. sendOrder gets the device ID through its
     * own parameter instead.
     */
    public static String macId;



    public TextView textOrderId;
    public TextView textStatus;
    public TextView textDate;
    public Button btnBuy;
    public Button btnGrantPermission;
    public TextView textSku;
    public TextView textSkuDetail;
    public LinearLayout layoutOrder;
    public LinearLayout linearStatus;
    public LinearLayout linearAccount;
    public LinearLayout linearDate;
    public LinearLayout linearLayoutPermission;
    TextView textUpgrade;
    // Debug tag, for logging
    public String TAG = "UpgradeToProActivity";

    /**
     * Loaded from settings in onCreate before any click can happen. The Buy click treats an empty
     * orderId as "nothing bought yet". The consume listener and resendPendingOrder overwrite it.
     */
    String orderId, orderDate;

    // Provides purchase notification while this app is running
    BillingHelper billingHelper;

    // Does the user have super access?
    protected boolean premium = false;

    // Does the user have infinite access?
    protected boolean infinitePremium = false;
    /**
     * Created with new rather than started, and used only for the setOverlayHidden call in
     * onCreate.
     */
    HomeActivity homeActivity;



    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Google PlayServices public key
    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAk2wmcN7x5Qq8EIxZVKerJKUFqkC+wmoUNmovNaDaNjwIQ3im+CvWjJ15ce/rIyiVP4vO8Kcd4GFJhle++OB5PL7X/y3SuuPKPGX7HkqAhOA+FoMyMfNB5bLHshmvZh8YTDv7wy6UHLUi2XRTRjo4EjavTERlxCNfgr65g1jH4M4bSPrndrq7x6NEpQ5rf7ZBCnYeDaqqXTNeUInMfhd4sKRen08yS7lv9KniDAtk0tVdylw7I9hqjbTZlgwBLSbN2iPbd8KXoq6Z2SmMD36SSIF1j+ol3aycPeHY2eAF8Fwnujqs8Mlq7JWdUUiJU3cQl+9GOx1vTaqkKDMxWa+BQQIDAQAB";


    // Called when consumption is complete
    BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener()
    {
        // Called after consumeAsync is started from the inventory or purchase listener. On success
        // it stores order_id, order_date and upgrade_status, shows the upgraded rows, and then
        // tries to report the order to the server.
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result)
        {
            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if(billingHelper == null)
            {
                return;
            }

            if(result.isSuccess())
            {
                Log.i(TAG, "Consumption successful. Provisioning.");

                // The order ID decides below whether the order row is shown and whether
                // upgrade_status becomes "1" or "0".
                orderId = purchase.getOrderId();

                if(!orderId.equalsIgnoreCase(""))
                {
                    layoutOrder.setVisibility(View.VISIBLE);
                    textOrderId.setText(orderId);
                }

                // Day/month/year with two-digit day and month and a four-digit year, in the
                // device's default locale.
                String dateFormat = getCurrentDate();
                Log.i(TAG, dateFormat + "Date");
                AppUtils.saveStringSetting(getApplicationContext(), "order_date", dateFormat);

                linearDate.setVisibility(View.VISIBLE);
                textDate.setText(dateFormat);
                AppUtils.saveStringSetting(getApplicationContext(), "order_id", purchase.getOrderId());

                AppUtils.saveStringSetting(getApplicationContext(), "order_date", dateFormat);
                linearStatus.setVisibility(View.VISIBLE);

                textStatus.setText(R.string.pref_upgraded_to_pro);

                // INVISIBLE keeps the section's space in the layout, unlike the GONE used in other
                // paths.
                linearInAppPurchase.setVisibility(View.INVISIBLE);

                // upgrade_status is "1" only when an order ID exists. That flag gates
                // resendPendingOrder and also stops updatePurchaseViews from querying the server
                // record.
                if (!orderId.equalsIgnoreCase("")) {
                    AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                } else {
                    AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "0");
                }
                Log.i(TAG, orderId + "Order ID");
                Log.i(TAG, "Consumption finished. Purchase: " + purchase + "Order id\t:" + orderId + "--mac id" + macId + ", result: " + result);

                Log.i(TAG, orderId + "Oreder Id");
                // Must run after the settings writes above, because it reads order_id, order_date
                // and upgrade_status back from storage to decide whether to post.
                resendPendingOrder();

            }
            else
            {
                // Failures are only logged, so the screen keeps its previous state.
                showMessage("Error while consuming: " + result);
            }

            Log.i(TAG, "End consumption flow.");
        }
    };
    /**
     * Posts mac_id, order_id, purchase_date and a support note to order.php. A status of 1 stores
     * PERMISSION_GRANTED under ORDER_RESPONSE_FLAG_KEY, which makes resendPendingOrder skip later
     * sends. Any other status stores PERMISSION_DENIED, so the next consumption posts again. A
     * network error leaves the flag as it was.
     */
    private void sendOrder(String orderId, String orderDate, String macId) {
        final StringRequest request = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "order.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null parse result is ignored, which leaves the flag unchanged and shows no
                // toast.
                ResponseBean res = new Gson().fromJson(response, ResponseBean.class);
                if (res != null) {
                    try {
                        if (res.getStatus() == 1) {
                            AppUtils.getStringSetting(getApplicationContext(), "sku_price", "0");
                            Toast.makeText(getApplicationContext(), R.string.purchase_success_toastmsg, Toast.LENGTH_LONG).show();
                            AppUtils.saveIntSetting(getApplicationContext(), AppUtils.ORDER_RESPONSE_FLAG_KEY, AppUtils.PERMISSION_GRANTED);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.purchase_fail_toastmsg, Toast.LENGTH_LONG).show();
                            AppUtils.saveIntSetting(getApplicationContext(), AppUtils.ORDER_RESPONSE_FLAG_KEY, AppUtils.PERMISSION_DENIED);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Errors are dropped. Because the flag is not touched, a STATUS_NONE order is still
            // sent again by a later resendPendingOrder.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // These values come from the method parameters, which hide the fields of the same
                // name. So the posted values are the ones passed to sendOrder.
                final Map<String, String> params = new HashMap<>();
                params.put("mac_id", macId);
                params.put("order_id", orderId);
                params.put("purchase_date", orderDate);
                params.put("note", AppUtils.getSupportInfo(getApplicationContext()));

                return params;
            }
        };
        // A new request queue is created for each call.
        final RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Zero initial timeout and zero retries, so the request is sent a single time.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        // Receives the results of the queries started by setup and of the query started after a
        // purchase. A failed query only logs and leaves the screen as it is.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.i(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showMessage("Failed to query inventory: " + result);
                return;
            }

            Log.i(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("upgrade_to_pro");
            // verifyPurchase returns true once validate returns, so premium is in effect "an
            // upgrade purchase is owned".
            premium = (premiumPurchase != null && verifyPurchase(premiumPurchase));
            Log.i(TAG, "User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));

            // Do we have the infinite upgrade?
            Purchase infiniteUpgradePurchase = inventory.getPurchase("infinite_buy1");
            infinitePremium = (infiniteUpgradePurchase != null && verifyPurchase(infiniteUpgradePurchase));
            Log.i(TAG, "User is " + (infinitePremium ? "PREMIUM" : "NOT PREMIUM"));

            // An owned upgrade purchase is consumed right away
            if (premiumPurchase != null && verifyPurchase(premiumPurchase)) {
                Log.i(TAG, "We have gas. Consuming it.");
                try {
                    billingHelper.consumeAsync(premiumPurchase, consumeListener);
                } catch (Exception e) {
                    showMessage("Error consuming gas. Another async operation in progress.");
                }
                return;
            }

            // The store's product details fill the Buy section; the Buy button needs them shown
            SkuDetails proDetails = inventory.getSkuDetails("upgrade_to_pro");
            if (proDetails != null) {
                AppUtils.saveStringSetting(getApplicationContext(), "sku", proDetails.getTitle());
                AppUtils.saveStringSetting(getApplicationContext(), "sku_desc", proDetails.getDescription());
                AppUtils.saveStringSetting(getApplicationContext(), "count", "0");
            }

            // The "count" default is "1", so the texts are filled only after details have been
            // stored in this run or an earlier one. For example, on a first run with no details,
            // count is absent, "1" does not equal "0", textSku stays empty and Buy does nothing.
            if (AppUtils.getStringSetting(getApplicationContext(), "count", "1").equalsIgnoreCase("0")) {
                Log.i("name", AppUtils.getStringSetting(getApplicationContext(), "sku", "") + "count");

                // The texts come from storage, not from proDetails. Details saved in an earlier
                // run are shown even when this query returned none.
                textSku.setText(AppUtils.getStringSetting(getApplicationContext(), "sku", ""));

                textSkuDetail.setText(AppUtils.getStringSetting(getApplicationContext(), "sku_desc", ""));

                AppUtils.saveStringSetting(getApplicationContext(), "count", "0");
            }


            Log.i(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        // Called when the purchase flow started by the Buy button ends. Failures and failed
        // verification only log and return.
        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase info) {
            Log.i(TAG, "Purchase finished: " + result + ", purchase: " + info);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                showMessage("Error purchasing: " + result);

                return;
            }

            // verifyPurchase returns true whenever validate returns normally.
            if (!verifyPurchase(info)) {
                showMessage("Error purchasing. Authenticity verification failed.");

                return;
            }

            Log.i(TAG, "Purchase successful.");

            // Only the upgrade product is consumed. If consumeAsync throws, the method returns
            // before the inventory query below.
            if(info.getSku().equals("upgrade_to_pro"))
            {
                // The upgrade purchase is consumed right away
                Log.i(TAG, "Purchase is gas. Starting gas consumption.");

                try
                {
                    billingHelper.consumeAsync(info, consumeListener);
                }
                catch(Exception e)
                {
                    showMessage("Error consuming gas. Another async operation in progress.");

                    return;
                }

            }
            try
            {
                // Asks for ownership again without product details. For the upgrade, this starts
                // right after consumeAsync was started.
                billingHelper.queryInventoryAsync(false, inventoryListener);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };


    /**
     * For example, the ninth day of the second month is formatted as "09/02/" followed by the
     * four-digit year.
     */
    public String getCurrentDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date();
        return sdf.format(date);
    }


    /**
     * Posts the stored order only when order_id is not empty, upgrade_status is "1", and the
     * server flag is STATUS_NONE (never answered) or PERMISSION_DENIED (rejected). For example,
     * after a rejection the flag is PERMISSION_DENIED and the order is sent again; after an
     * acceptance it is PERMISSION_GRANTED and nothing is sent. The device ID is read fresh through
     * AppUtils.getImei.
     */
    private void resendPendingOrder()
    {
        if(!AppUtils.getStringSetting(getApplicationContext(), "order_id", "").equals("") && AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").equals("1") && (AppUtils.getIntSetting(getApplicationContext(), AppUtils.ORDER_RESPONSE_FLAG_KEY, AppUtils.STATUS_NONE) == AppUtils.STATUS_NONE || AppUtils.getIntSetting(getApplicationContext(), AppUtils.ORDER_RESPONSE_FLAG_KEY, AppUtils.STATUS_NONE) == AppUtils.PERMISSION_DENIED))
        {
            // Copies the stored values into the fields as well, so the Buy click's orderId check
            // sees the stored order.
            orderId = AppUtils.getStringSetting(getApplicationContext(), "order_id", "");
            orderDate = AppUtils.getStringSetting(getApplicationContext(), "order_date", "");
            sendOrder(orderId, orderDate, AppUtils.getImei(getApplicationContext()));
        }
    }




    /**
     * Checks the required permissions and the phone state permission, then updates the purchase
     * section visibility and text accordingly.
     */
    private void refreshPermissionState(){
        // All required permissions and the phone-state permission are checked separately.
        // updatePurchaseViews treats them as two independent switches.
        boolean allGranted = AppUtils.hasAllPermissions(this, SettingsActivity.requiredPermissions);
        boolean phoneStateGranted = AppUtils.hasPermission(this, android.Manifest.permission.READ_PHONE_STATE);
        updatePurchaseViews(phoneStateGranted, allGranted);
    }

    /**
     * Checks if the device has a google account linked through the google package. Requests the
     * accounts permission if it is not granted yet.
     * @return true if device already has account, false if not.
     */
    private boolean hasGoogleAccount() {
        // The permission request is asynchronous and does not block. Accounts are listed right
        // away either way, and the answer arrives later in onRequestPermissionsResult under
        // request code 100.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            //ask for permission
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.GET_ACCOUNTS},100);
        }
        AccountManager accountManager = AccountManager.get(this);
        Account account[] = accountManager.getAccountsByType("com.google");
        // True when at least one account of the "com.google" type is listed.
        return account.length >= 1;
    }


    /**
     * Posts mac_id to fetch_record.php behind a progress dialog that cannot be cancelled. The
     * dialog is dismissed by both the success and the error listener. A status of 1 restores
     * upgrade_status, order_id and order_date from the server and shows the upgraded rows. Keys
     * missing from the reply become empty strings.
     */
    private void fetchRecord(final String macId) {
        final StringRequest request = new StringRequest(Request.Method.POST, AppUtils.SERVER_URL + "fetch_record.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (response != null) {
                    try {
                        // A body that is not JSON, or that lacks "status", throws JSONException.
                        // It is caught, and the views stay unchanged.
                        JSONObject jsonObject = new JSONObject(response);

                        int responseStatus = jsonObject.getInt("status");

                        if (responseStatus == 1) {
                            AppUtils.saveStringSetting(getApplicationContext(), "upgrade_status", "1");
                            String orderDate = "";
                            if (jsonObject.has("date_of_purchase")) {
                                orderDate = jsonObject.getString("date_of_purchase");
                            }
                            String orderId = "";
                            if (jsonObject.has("order_id")) {
                                orderId = jsonObject.getString("order_id");
                            }
                            AppUtils.saveStringSetting(getApplicationContext(), "order_id", orderId);
                            AppUtils.saveStringSetting(getApplicationContext(), "order_date", orderDate);

                            linearInAppPurchase.setVisibility(View.GONE);
                            linearStatus.setVisibility(View.VISIBLE);
                            textStatus.setText(R.string.pref_upgraded_to_pro);

                            linearDate.setVisibility(View.VISIBLE);
                            textDate.setText(orderDate);

                            layoutOrder.setVisibility(View.VISIBLE);
                            textOrderId.setText(orderId);
                        } else {
                            AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0");
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("mac_id", macId);
                return params;
            }
        };

        // The dialog is assigned and shown before the request is queued, so progressDialog is set
        // when either listener runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();


        final RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Shows the purchase section when a google account is present in the device
     * @param isAccountPresent - whether or not a google account is present in the device
     */
    private void showPurchaseSection(boolean isAccountPresent) {
        // A false argument changes nothing. It neither hides the section nor shows the permission
        // view.
        if (isAccountPresent)
        {
            // Show the UI for purchasing things because a google account is configured
            linearInAppPurchase.setVisibility(View.VISIBLE);
            linearLayoutPermission.setVisibility(View.GONE);
        }
    }

    /**
     * The two flags act independently. Phone-state granted shows Buy unless upgraded, refreshes
     * the device ID, and asks the server for a record if not upgraded. All granted hides the
     * permission prompt. Only when neither is granted is Buy hidden and the prompt shown. For
     * example, phone-state granted but another permission missing leaves the prompt as it was.
     */
    private void updatePurchaseViews(boolean phoneStateGranted, boolean allGranted)
    {
        if (phoneStateGranted)
        {
            // Check if the account and purchase section should be shown
            if(!AppUtils.getStringSetting(getApplicationContext(),"upgrade_status","0").equals("1"))
            {
                linearInAppPurchase.setVisibility(View.VISIBLE);
            }

            // deviceId must be set before MacRecordLoader runs, because loadRecord reads this
            // field when it is called.
            deviceId = AppUtils.getImei(getApplicationContext());

            macIdText.setText(deviceId);

            if (!AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").equals("1"))
            {
                // Each refresh made while not upgraded, including after every permission answer,
                // starts a new server lookup.
                new MacRecordLoader().loadRecord();
            }

        }
        if (allGranted)
        {
            // Hide the "grant permissions" view
            linearLayoutPermission.setVisibility(View.GONE);

        }

        if (!phoneStateGranted && !allGranted)
        {
            linearInAppPurchase.setVisibility(View.GONE);

            linearLayoutPermission.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Collects every required permission not yet granted and requests them under code 3, which
     * onRequestPermissionsResult handles. Returns true only when nothing is missing, which
     * includes an empty required list.
     */
    public boolean requestMissingPermissions() {
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        for (String permission : SettingsActivity.requiredPermissions) {
            int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 3);
            return false;
        } else {
            return true;
        }
    }

    // We're being destroyed. It's important to dispose of the billingHelper manager to avoid leaking it.
    @Override
    public void onDestroy() {
        // Setting the field to null makes the billing listeners' null checks return early if they
        // fire after destruction.
        super.onDestroy();
        Log.i(TAG, "Destroying helper.");
        if(billingHelper != null)
        {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Messages are written to the log only; nothing is shown to the user.
     */
    void showMessage(String message)
    {
        Log.i(TAG, "**** Showing message: " + message);
    }


    // Purchase check; every purchase is accepted.
    boolean verifyPurchase(Purchase purchase)
    {
        // The result depends only on validate completing without throwing.
        purchase.validate();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5555 is the code used when the permission dialog opens the app's system settings page.
        // Coming back re-checks the permissions.
        if(requestCode == 5555){
            //returns from App details
            refreshPermissionState();
        }
        else if (requestCode == RC_REQUEST) {
            Log.i(TAG, "onActivityResult:" + requestCode + "," + resultCode + "," + data);
            if (billingHelper == null) return;

            // Pass on the activity result to the helper for handling
            try {
                // A false return means the helper did not handle the result, so it is passed to
                // the superclass.
                if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled by the helper
                    super.onActivityResult(requestCode, resultCode, data);

                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from the helper cancels its pending async operation.
                billingHelper.cancelAsync();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is also called after the default back handling.
        finish();

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(AppUtils.APP_THEME_RES);
        setContentView(R.layout.activity_upgrade_to_pro);
        setTitle(R.string.activity_title_upgradetopro);

        // Only the overlay flag is set, using the application context.
        homeActivity = new HomeActivity();
        homeActivity.setOverlayHidden(true,getApplicationContext());



        // Closes the user-details screen through its static instance, when one is set.
        if(UpgradToProUserDetails.instance != null) {
            UpgradToProUserDetails.instance.finish();
        }

        actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        new ThemeManager(this);

        ThemeManager.applyStatusBarColor(getWindow(), actionBar);

        setTitle(R.string.activity_title_upgradetopro);
        textUpgrade = findViewById(R.id.textupgrade);
        linearInAppPurchase = findViewById(R.id.linearInApp);
        // Without a connection the Buy section starts hidden. updatePurchaseViews may still make
        // it visible again.
        if(!AppUtils.isInternetConnected(getApplicationContext()))
        {
            linearInAppPurchase.setVisibility(View.GONE);
            Toast.makeText(this, R.string.toast_nointernet_connection, Toast.LENGTH_LONG).show();
        }
        else
        {
            linearInAppPurchase.setVisibility(View.VISIBLE);
        }
        // Any stored status other than "0", such as "1", switches the heading to the upgraded
        // text.
        if(!AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0").equalsIgnoreCase("0"))
        {
            textUpgrade.setText(getString(R.string.pref_upgraded_to_pro));
        }

        // The screen is kept on unless the "screen_timeout" setting is true.
        if(!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        macIdText = findViewById(R.id.textmacid);

        textOrderId = findViewById(R.id.textorder);
        textOrderId.setText("");

        textStatus = findViewById(R.id.textstatus);
        textDate = findViewById(R.id.textdate);
        textDate.setText("");

        btnGrantPermission = findViewById(R.id.btnGrantPermission);

        textSku = findViewById(R.id.textSku);
        textSkuDetail = findViewById(R.id.textSkuDetail);
        layoutOrder = findViewById(R.id.linearOrder);
        linearStatus = findViewById(R.id.linearStatus);
        linearDate = findViewById(R.id.linearDate);

        linearAccount = findViewById(R.id.linearAccount);
        linearLayoutPermission = findViewById(R.id.linearLayoutPermission);


        // The device ID is shown before any permission check. updatePurchaseViews reads it again
        // when phone-state is granted.
        deviceId =  AppUtils.getImei(getApplicationContext());
        macIdText.setText(deviceId);

        btnBuy =(Button) findViewById(R.id.Buybtn);
        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper =new BillingHelper(UpgradeToProActivity.this, publicKey);

        // enable debug logging
        billingHelper.setDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener()
        {
            // On setup failure, RedirectionActivity is started and an inventory query is still
            // tried. On success, the query also asks for the details of "upgrade_to_pro", which
            // the inventory listener needs to fill the Buy texts.
            @Override
            public void onIabSetupFinished(BillingResult result)
            {
                Log.i(TAG, "Setup finished.");

                if(!result.isSuccess())
                {
                    // There was a problem with the setup.
                    showMessage("Problem setting up in-app billing: " + result);
                    startActivity(new Intent(UpgradeToProActivity.this, RedirectionActivity.class).putExtra("", 1));
                    try {
                        billingHelper.queryInventoryAsync(inventoryListener);
                    } catch (Exception e) {
                        showMessage("Error querying inventory. Another async operation in progress.");

                    }
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if(billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try
                {
                    if(false) throw new BillingHelper.AsyncInProgressException();
                    ArrayList<String> bkskuList = new ArrayList<String>();
                    bkskuList.add("upgrade_to_pro");
                    // Passing true with the SKU list requests product details along with
                    // ownership.
                    billingHelper.queryInventoryAsync(true, bkskuList,inventoryListener);
                }
                catch(BillingHelper.AsyncInProgressException e)
                {
                    showMessage("Error querying inventory. Another async operation in progress.");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                Log.i(TAG, "Setup successful. Querying inventory.");
            }
        });

        btnBuy.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                Log.i(TAG, "Launching purchase flow for gas subscription.");
                // Buy starts the flow only when no order is stored and the product title is
                // already shown. For example, an empty orderId with textSku "Pro" launches it,
                // while a stored order ID or an empty title makes the click do nothing.
                if(orderId.trim().isEmpty() && !textSku.getText().toString().isEmpty())
                {
                    try
                    {
                        if(false) throw new BillingHelper.AsyncInProgressException();
                        // RC_REQUEST sends the store's result to the matching branch of
                        // onActivityResult. The last argument is an empty payload.
                        billingHelper.launchPurchaseFlow(UpgradeToProActivity.this, "upgrade_to_pro", "inapp", RC_REQUEST, purchaseListener, "");

                    }
                    catch(BillingHelper.AsyncInProgressException e)
                    {
                        showMessage("Error launching purchase flow. Another async operation in progress.");

                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs before the stored order fields are read. The blocks below then override what it set
        // for upgraded devices.
        refreshPermissionState();

        orderId = AppUtils.getStringSetting(getApplicationContext(), "order_id", "");

        orderDate = AppUtils.getStringSetting(getApplicationContext(), "order_date", "");

        String upgradeStatus = AppUtils.getStringSetting(getApplicationContext(), "upgrade_status", "0");

        // A stored status of "1" hides Buy and shows the upgraded status row.
        if(upgradeStatus.equals("1"))
        {
            linearInAppPurchase.setVisibility(View.GONE);
            linearStatus.setVisibility(View.VISIBLE);
            textStatus.setText(R.string.pref_upgraded_to_pro);
        }

        if(!orderId.trim().isEmpty())
        {
            layoutOrder.setVisibility(View.VISIBLE);
            textOrderId.setText(orderId);
        }

        if(!orderDate.trim().isEmpty())
        {
            linearDate.setVisibility(View.VISIBLE);
            textDate.setText(orderDate);
        }

        btnGrantPermission.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestMissingPermissions();
            }
        });
        // When activated through a web license code, the account section is hidden
        PreferenceStore prefStore = PreferenceStore.getInstance(this);
        boolean isActByCode = prefStore.isActByCode();

        // Activation by code hides the account section and replaces any stored order ID text shown
        // above.
        if(isActByCode)
        {
            linearAccount.setVisibility(View.INVISIBLE);
            textOrderId.setText("Activated through web license.");
        }


    }

    /**
     * Wraps fetchRecord so that the deviceId field is read at call time, not when the loader is
     * created.
     */
    class MacRecordLoader {
        void loadRecord(){
            UpgradeToProActivity.this.fetchRecord(deviceId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /** React to user clicking on the action bar back button */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like the back button.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones it ignores.
        return true;
    }

    /**
     * Code 3 comes from requestMissingPermissions and code 100 from hasGoogleAccount. Other codes
     * are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                int result = 0;
                for(int i = 0; i < permissions.length; i++){
                    String perm = permissions[i];
                    // A denial for which no rationale should be shown is counted. For example, two
                    // denials where only one asks not to be asked again give result 1, and the
                    // dialog opens.
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
                    {
                        result++;
                    }
                }
                if(result > 0)
                {

                    final Dialog dialog = new Dialog(this);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog_for_permission);
                    dialog.show();


                    Button buttonSettings1 = dialog.findViewById(R.id.btnOpenSettings1);
                    Button buttonSettings2 = dialog.findViewById(R.id.btnOpenSettings2);
                    Button buttonClose = dialog.findViewById(R.id.btnClose);

                    // A stored color of 0 counts as unset, and a fixed fallback color is used
                    // instead.
                    int themeColor = AppUtils.getIntSetting(this, "strPrimaryColor", 0);

                    if(themeColor != 0)
                    {
                        buttonSettings1.setBackgroundColor(themeColor);
                        buttonSettings2.setBackgroundColor(themeColor);
                    }
                    else
                    {
                        buttonSettings1.setBackgroundColor(Color.parseColor("#125688"));
                        buttonSettings2.setBackgroundColor(Color.parseColor("#125688"));
                    }

                    buttonSettings1.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Both settings buttons open this app's details page with code 5555,
                            // so onActivityResult re-checks permissions on return.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 5555);
                            dialog.dismiss();
                        }
                    });
                    buttonSettings2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 5555);
                            dialog.dismiss();
                        }
                    });
                    buttonClose.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });

                }
                // Permissions are re-checked after every answer, whether or not the dialog was
                // shown.
                refreshPermissionState();
                break;
            }
            case 100: {

                // A one-entry result rechecks the accounts. If the permission is still missing,
                // hasGoogleAccount requests it again. Any other length falls back to requesting
                // the required permissions.
                if (grantResults.length == 1) {

                    boolean gotAccountAccess = hasGoogleAccount();
                    if(gotAccountAccess)
                    {
                        showPurchaseSection(true);
                    }
                    else
                    {
                        // With false, showPurchaseSection leaves the views unchanged.
                        showPurchaseSection(false);
                    }
                } else {
                    requestMissingPermissions();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The settings sync is initialised each time the activity resumes.
        FirebaseSettingsSync.getInstance().init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
