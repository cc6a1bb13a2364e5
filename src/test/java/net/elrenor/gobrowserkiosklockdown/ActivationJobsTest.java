/*
 * Drives the activation, upgrade-to-pro, purchase, sign-up and licence-expiry flows under
 * Robolectric, asserting on toasts, dialogs, started activities and services, broadcasts, log
 * lines and stored settings. Before every test, setUp takes the server from JobSupport, whose
 * posted list the tests read back to check the forms the app sent. It also starts Firebase through
 * JobSupport, turns off the custom dialog's prompt and clears the paid flag. Asynchronous work is
 * awaited through JobSupport.idleUntil, whose boolean result each test asserts. PaidStoreBuilder
 * is registered as a shadow of the billing client's builder, so that when paid is set
 * UpgradeToProActivity receives PaidStore, an in-memory store, instead of the library's client.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import net.elrenor.gobrowserkiosklockdown.customview.CustomDialogClass;
import net.elrenor.gobrowserkiosklockdown.services.CheckExpireService;
import net.elrenor.gobrowserkiosklockdown.services.ExpService;
import net.elrenor.gobrowserkiosklockdown.services.MonitorLockService;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import appserver.AppServer;

/** Activation, upgrade to pro, purchase, sign-up and the licence expiry checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobSupport.AtNameResources.class, ActivationJobsTest.PaidStoreBuilder.class})
public class ActivationJobsTest {
    // The server's refusal text; several tests treat an alert carrying exactly this message as
    // proof that the request went out and its answer came back.
    private static final String REFUSAL = "This activation code is not valid.";
    // 3,600,000 ms. Expiry dates are written relative to now: now minus one HOUR gives an expired
    // licence, now plus 20 HOURs gives one that expires within a day.
    private static final long HOUR = 3600L * 1000;

    private AppServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = JobSupport.server();
        app = RuntimeEnvironment.getApplication();
        JobSupport.startFirebase();
        // This flag is static, so it is reset before each test rather than carried over from the
        // previous one.
        CustomDialogClass.promptEnabled = false;
        // Also static. Clearing it means only buyProWithAPaidStore gets PaidStore; every other
        // test builds the library's own client.
        PaidStoreBuilder.paid = false;
    }

    // From the home screen's activation button, a licence key goes to the licence server, whose refusal is shown.
    @Test
    public void activateWithLicenceKeyShowsTheRefusal() throws Exception {
        HomeActivity home = sideloadedHome();
        // The button does not open the screen directly but queues an intent. The test checks the
        // intent's target, then builds the activity from that same intent.
        home.findViewById(R.id.button_activationcode).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivateAppActivity.class.getName(), next.getComponent().getClassName());
        ActivateAppActivity a = Robolectric.buildActivity(ActivateAppActivity.class, next).setup().get();
        a.findViewById(R.id.btnOk).performClick();
        // An empty code is rejected on the device with a toast, before any request is made.
        assertEquals("You can not leave this empty", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.editActivateCode)).setText("1234567");
        // A seven-digit code is sent. After the refusal arrives, activation_status must still be 0
        // and the code-entry row must still be shown.
        a.findViewById(R.id.btnOk).performClick();
        assertTrue(JobSupport.idleUntil(() -> REFUSAL.equals(latestAlertMessage())));
        assertEquals(0, AppUtils.getIntSetting(app, "activation_status", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearActivationCode).getVisibility());
    }

    // Behind the check, the screen shows the licence and device; an expired one is re-activated.
    @Test
    public void expiredLicenceShowsDetailsAndReActivates() throws Exception {
        JobSupport.activated(app, true);
        // An expiry one hour before now makes the stored licence expired, which is why
        // linearTrialExpire is expected to be visible.
        AppUtils.saveStringSetting(app, "activation_expire_date", String.valueOf(System.currentTimeMillis() - HOUR));
        ActivateAppActivity a = Robolectric.buildActivity(ActivateAppActivity.class).setup().get();
        // On an activated app the code entry is hidden and the stored code and device model are
        // shown in its place.
        assertEquals(View.GONE, a.findViewById(R.id.linearActivationCode).getVisibility());
        assertEquals("TESTCODE123", text(a, R.id.textViewActivationcode));
        assertEquals(Build.MODEL, text(a, R.id.textViewModel));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearTrialExpire).getVisibility());

        a.findViewById(R.id.btnReActivateLicense).performClick();
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The re-activate dialog comes pre-filled with the stored code, so pressing its positive
        // button resends that code unchanged.
        assertEquals("TESTCODE123", ((EditText) codeDialog.findViewById(R.id.editHomeName)).getText().toString());
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(JobSupport.idleUntil(() -> REFUSAL.equals(latestAlertMessage())));
        // After the refusal the re-activate row stays on screen, so the user can try again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearReActivate).getVisibility());
    }

    // The support-plan-expired dialog mails sales and re-checks the stored code.
    @Test
    public void supportPlanExpiredDialogContactsAndChecksStatus() throws Exception {
        JobSupport.activated(app, true);
        ActivateAppActivity a = Robolectric.buildActivity(ActivateAppActivity.class).setup().get();
        // The same activity is passed for both parameters. Each button is exercised on a freshly
        // built and shown dialog.
        AlertDialog dialog = a.createSupportPlanExpiredDialog(a, a);
        dialog.show();
        dialog.findViewById(R.id.btnContact).performClick();
        assertMailTo(shadowOf(a).getNextStartedActivity(), "sales@vendor.example");

        dialog = a.createSupportPlanExpiredDialog(a, a);
        dialog.show();
        dialog.findViewById(R.id.btnCheckStatus).performClick();
        // Check status closes the dialog first; the resent code's refusal then appears as a new
        // alert.
        assertFalse(dialog.isShowing());
        assertTrue(JobSupport.idleUntil(() -> REFUSAL.equals(latestAlertMessage())));
    }

    // The registration form goes to the server (a bad e-mail is refused first), whose answer opens the purchase.
    @Test
    public void upgradeToProRegistrationOpensThePurchase() throws Exception {
        // The first e-mail entered has no top-level domain, so the first press of Proceed must
        // fail validation.
        UpgradToProUserDetails a = Robolectric.buildActivity(UpgradToProUserDetails.class).setup().get();
        ((EditText) a.findViewById(R.id.edtTxtOrgName)).setText("Acme Kiosks");
        ((EditText) a.findViewById(R.id.edtTxtYourName)).setText("Ann Lee");
        ((EditText) a.findViewById(R.id.edtTxtPhoneNo)).setText("5550100");
        ((EditText) a.findViewById(R.id.edtTxtEmailAddress)).setText("ann@acme");
        // Records the number of forms posted so far, to prove the invalid e-mail sent nothing.
        int before = server.posted.size();
        a.findViewById(R.id.btnProceed).performClick();
        assertEquals("Please enter valid email address.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.posted.size());

        ((EditText) a.findViewById(R.id.edtTxtEmailAddress)).setText("ann@acme.com");
        a.findViewById(R.id.btnProceed).performClick();
        // Waits until an activity is queued, which is only expected once the server has answered
        // the posted form.
        assertTrue(JobSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        // The newest posted form is the registration; its keys are the form field names the app
        // sends.
        Map<String, String> form = server.posted.get(server.posted.size() - 1);
        assertEquals("Acme Kiosks", form.get("organization_name"));
        assertEquals("Ann Lee", form.get("person_name"));
        assertEquals("ann@acme.com", form.get("email"));
        assertEquals("5550100", form.get("conatct_no"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UpgradeToProActivity.class.getName(), next.getComponent().getClassName());
        // Building the purchase screen from the queued intent shows the intent is enough to start
        // it. The registration screen finishes itself.
        Robolectric.buildActivity(UpgradeToProActivity.class, next).setup();
        assertTrue(a.isFinishing());
    }

    // The activation-code dialog on the registration screen sends the code; the refusal is shown.
    @Test
    public void upgradeScreenActivationCodeIsRefused() throws Exception {
        UpgradToProUserDetails a = Robolectric.buildActivity(UpgradToProUserDetails.class).setup().get();
        a.findViewById(R.id.txtActCode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editActivateCode)).setText("7654321");
        // The code dialog is taken as the latest dialog. After the refusal the screen stays open
        // and no activation_code has been stored.
        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(JobSupport.idleUntil(() -> REFUSAL.equals(latestAlertMessage())));
        assertFalse(a.isFinishing());
        assertEquals("", AppUtils.getStringSetting(app, "activation_code", ""));
    }

    // Contact sales and trouble upgrading both open a mail to sales.
    @Test
    public void contactSalesAndTroubleUpgradingSendMail() {
        UpgradToProUserDetails a = Robolectric.buildActivity(UpgradToProUserDetails.class).setup().get();
        // Both links open a dialog whose send-e-mail item starts a chooser around a mail intent;
        // the same check runs for each link.
        for (int link : new int[]{R.id.txtInfo, R.id.txtTroubleUpgrading}) {
            a.findViewById(link).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.txtSendEmail).performClick();
            assertMailTo(shadowOf(a).getNextStartedActivity(), "sales@vendor.example");
        }
    }

    // With no store, billing setup reports unavailable and the user is sent to the support screen; the restore
    // by device ID finds nothing; the app stays unpaid.
    @Test
    public void buyProStaysUnpaidWithoutTheStore() throws Exception {
        // Clears earlier log lines, so the searches below only match this test's billing messages.
        ShadowLog.clear();
        // Granted so the device-ID restore can read the ID; AppUtils.getImei is later compared
        // with the posted mac_id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        UpgradeToProActivity a = Robolectric.buildActivity(UpgradeToProActivity.class).setup().get();
        // With paid unset, the library's client ends setup with a failure. The logged line is
        // built with BillingResult.toString, which is why it ends in "response: 3)".
        assertTrue(JobSupport.idleUntil(() -> logged("UpgradeToProActivity", "Problem setting up in-app billing")));
        assertTrue(logged("UpgradeToProActivity", "response: 3)"));
        // The user is told the store is missing and can mail support.
        Intent redirect = shadowOf(a).getNextStartedActivity();
        assertEquals(RedirectionActivity.class.getName(), redirect.getComponent().getClassName());
        RedirectionActivity told = Robolectric.buildActivity(RedirectionActivity.class, redirect).setup().get();
        assertTrue(text(told, R.id.textredirect).startsWith("Unfortunately, we couldn't find Google PlayService"));
        // The fetching dialog covers the restore request. Once it closes, the newest posted form
        // must carry the device ID as mac_id.
        Dialog fetching = ShadowDialog.getLatestDialog();
        assertTrue(JobSupport.idleUntil(() -> !fetching.isShowing()));
        assertEquals(AppUtils.getImei(app), server.posted.get(server.posted.size() - 1).get("mac_id"));
        a.findViewById(R.id.Buybtn).performClick();
        // Idling the main looper runs any work the Buy click posted, before the unpaid state is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0", AppUtils.getStringSetting(app, "upgrade_status", "0"));
        assertEquals("", AppUtils.getStringSetting(app, "order_id", ""));
        assertEquals(View.GONE, a.findViewById(R.id.linearStatus).getVisibility());
    }

    // With the test's own store set to paid: the product is offered, bought and consumed; the order record is refused.
    @Test
    public void buyProWithAPaidStore() throws Exception {
        // Makes PaidStoreBuilder.build return PaidStore, for this test only.
        PaidStoreBuilder.paid = true;
        UpgradeToProActivity a = Robolectric.buildActivity(UpgradeToProActivity.class).setup().get();
        // The title and description come from the ProductDetails JSON that PaidStore builds.
        assertTrue(JobSupport.idleUntil(() -> text(a, R.id.textSku).equals("Upgrade to Pro")));
        assertEquals("All features, no limits", text(a, R.id.textSkuDetail));
        a.findViewById(R.id.Buybtn).performClick();
        // The store accepts the payment, so this toast follows the server's refusal of the order
        // record, as the ORDER_RESPONSE_FLAG_KEY value checked below shows.
        assertTrue(JobSupport.idleUntil(() -> "Purchase failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The upgrade is stored and the order ID is shown even though the server refused the order
        // record.
        assertEquals("1", AppUtils.getStringSetting(app, "upgrade_status", "0"));
        assertEquals("GPA.0000-1111", text(a, R.id.textorder));
        assertEquals(AppUtils.PERMISSION_DENIED, AppUtils.getIntSetting(app, AppUtils.ORDER_RESPONSE_FLAG_KEY, 0));
        assertEquals("GPA.0000-1111", server.posted.get(server.posted.size() - 1).get("order_id"));
    }

    /** When paid is set, builds the test's store in place of the Play Store's billing client. */
    @Implements(BillingClient.Builder.class)
    public static class PaidStoreBuilder {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp clears it before
         * every test.
         */
        static boolean paid;
        @RealObject
        BillingClient.Builder real;
        PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener purchasesListener) {
            listener = purchasesListener;
            // Still calls the real setListener, so the builder's own state is in place when the
            // real build runs.
            return Shadow.directlyOn(real, BillingClient.Builder.class, "setListener",
                    ClassParameter.from(PurchasesUpdatedListener.class, purchasesListener));
        }

        @Implementation
        protected BillingClient build() {
            // When paid is false the real build runs and the library's client is returned.
            return paid ? new PaidStore(listener) : Shadow.directlyOn(real, BillingClient.Builder.class, "build");
        }
    }

    /** A store that sells "upgrade_to_pro" and takes every payment. */
    static class PaidStore extends BillingClient {
        private final PurchasesUpdatedListener listener;
        /**
         * Purchases currently owned: launchBillingFlow adds one, consumeAsync empties the list,
         * and queryPurchasesAsync hands out a copy.
         */
        private final List<com.android.billingclient.api.Purchase> owned = new ArrayList<>();

        PaidStore(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        private static com.android.billingclient.api.BillingResult ok() {
            return com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        }

        /**
         * Setup finishes synchronously with OK, so the activity goes straight on to its product
         * and purchase queries.
         */
        @Override public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(ok()); }
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public void endConnection() { }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { l.onQueryPurchasesResponse(ok(), new ArrayList<>(owned)); }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
            try {
                // The String constructor of ProductDetails is not public, so it is reached by
                // reflection to build the details from JSON.
                Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
                c.setAccessible(true);
                l.onProductDetailsResponse(ok(), Collections.singletonList(c.newInstance("{\"productId\":\"upgrade_to_pro\",\"type\":\"inapp\","
                        + "\"title\":\"Upgrade to Pro\",\"name\":\"Pro\",\"description\":\"All features, no limits\","
                        + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":9990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$9.99\"}}")));
            } catch (Exception e) {
                // A reflection failure becomes an unchecked exception, so the test fails instead
                // of the listener silently never being called.
                throw new IllegalStateException(e);
            }
        }
        @Override public com.android.billingclient.api.BillingResult launchBillingFlow(android.app.Activity a, BillingFlowParams p) {
            try {
                // Each call records one more owned purchase, carrying order GPA.0000-1111 and
                // purchase token token-1.
                owned.add(new com.android.billingclient.api.Purchase("{\"orderId\":\"GPA.0000-1111\",\"productId\":\"upgrade_to_pro\","
                        + "\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"quantity\":1}", "signature"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The update reaches the app's listener before launchBillingFlow returns, so the
            // purchase is handled within the Buy click.
            listener.onPurchasesUpdated(ok(), new ArrayList<>(owned));
            return ok();
        }
        /**
         * Consuming empties owned, so a later query finds nothing; the token passed in the params
         * is echoed back.
         */
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { owned.clear(); l.onConsumeResponse(ok(), p.getPurchaseToken()); }
        @Override public com.android.billingclient.api.BillingResult isFeatureSupported(String f) { return ok(); }
        @Override public com.android.billingclient.api.BillingResult showInAppMessages(android.app.Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return ok(); }
        /**
         * From here on the methods do nothing, so any listener passed to them is never called.
         */
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void launchPriceChangeConfirmationFlow(android.app.Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
    }

    // Permissions denied for good lead to this app's own App-details settings.
    @Test
    public void deniedPermissionsOpenThisAppsSettings() {
        UpgradeToProActivity a = Robolectric.buildActivity(UpgradeToProActivity.class).setup().get();
        // Takes the permissions the button actually requested, so the denial below answers exactly
        // that request.
        a.findViewById(R.id.btnGrantPermission).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Reports every requested permission denied, with request code 3. The screen then shows a
        // dialog whose btnOpenSettings1 is pressed next.
        a.onRequestPermissionsResult(3, asked, denied);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenSettings1).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so the details page opened is this app's own.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    // The sign-up page of the server replacement opens in the screen's WebView and its links stay there.
    @Test
    public void signUpForFreeLoadsTheRegistrationPage() throws Exception {
        SignUpForFreeActivity a = Robolectric.buildActivity(SignUpForFreeActivity.class).setup().get();
        WebView web = a.findViewById(R.id.web_view);
        String page = AppUtils.SERVER_URL + "registration.php";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Also fetches the page directly, to show the server serves a sign-up page at that URL.
        try (Scanner in = new Scanner(new URL(page).openStream(), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("Sign up"));
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The WebViewClient is driven by hand: page start shows a dialog, and page finish hides it
        // again.
        client.onPageStarted(web, page, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(web, page);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Returning true means the client loads the link itself, so the link stays inside this
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, page + "?step=2"));
        assertEquals(page + "?step=2", shadowOf(web).getLastLoadedUrl());
    }

    // A licence a day from expiry: the home screen starts ExpService, whose warning (offline: online it is
    // re-checked with the server, which refuses) shows the near-expiry dialog.
    @Test
    public void licenceNearExpiryShowsTheWarning() throws Exception {
        JobSupport.activated(app, true);
        // 20 hours ahead puts the expiry within a day of now but not yet past.
        AppUtils.saveStringSetting(app, "activation_expire_date", String.valueOf(System.currentTimeMillis() + 20 * HOUR));
        HomeActivity home = sideloadedHome();
        // For a licence not yet expired the home screen starts ExpService; nextService skips any
        // other started services.
        assertEquals(ExpService.class.getName(), nextService().getComponent().getClassName());
        // Every network is marked disconnected before the service is created, so ExpService warns
        // without asking the server.
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // create() runs only onCreate; destroy sits in finally so the service is stopped even when
        // the wait fails.
        ServiceController<ExpService> service = Robolectric.buildService(ExpService.class).create();
        try {
            String warning = home.getString(R.string.license_near_to_expired);
            assertTrue(JobSupport.idleUntil(() -> latestAlertText(R.id.txt_msg).equals(warning)));
            // A near-expiry warning leaves upgrade_status at 1.
            assertEquals("1", AppUtils.getStringSetting(app, "upgrade_status", "0"));
        } finally {
            service.destroy();
        }
    }

    // A licence past expiry locks the home screen; CheckExpireService and ExpService re-check with the server, which refuses.
    @Test
    public void expiredLicenceLocksHomeAndServicesReCheck() throws Exception {
        JobSupport.activated(app, true);
        AppUtils.saveStringSetting(app, "activation_expire_date", String.valueOf(System.currentTimeMillis() - HOUR));
        HomeActivity home = sideloadedHome();
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        // The expiry alert cannot be cancelled, and upgrade_status is read with default "1", so
        // the "0" proves a 0 was actually written.
        assertEquals(home.getString(R.string.text_title_trial_version_expiration), shadowOf(locked).getTitle().toString());
        assertTrue(locked.isShowing());
        assertFalse(shadowOf(locked).isCancelable());
        assertEquals("0", AppUtils.getStringSetting(app, "upgrade_status", "1"));
        assertEquals(CheckExpireService.class.getName(), nextService().getComponent().getClassName());

        ShadowLog.clear();
        // Starts the counter at 3, so the later 0 shows the refusal path reset it.
        PreferenceStore.getInstance(app).setExpiryDate(3);
        ServiceController<CheckExpireService> check = Robolectric.buildService(CheckExpireService.class).create();
        ServiceController<ExpService> exp = Robolectric.buildService(ExpService.class).create();
        try {
            // Each service logs the refusal under its own tag: ExpireService and ExpService.
            assertTrue(JobSupport.idleUntil(() -> logged("ExpireService", "Successfully Not inserted")
                    && logged("ExpService", "Successfully Not inserted")));
            assertEquals(0, PreferenceStore.getInstance(app).getExpiryDate());
            assertEquals("0", AppUtils.getStringSetting(app, "upgrade_status", "1"));
            assertTrue(locked.isShowing());
        } finally {
            check.destroy();
            exp.destroy();
        }
    }

    // ExpService's rules past expiry: a paid licence starts its grace days with a warning, a trial ends at once.
    @Test
    public void expServiceStartsGraceOrEndsTrial() throws Exception {
        JobSupport.activated(app, true);
        AppUtils.saveStringSetting(app, "activation_expire_date", String.valueOf(System.currentTimeMillis() - HOUR));
        // Created past expiry on a non-trial licence, ExpService broadcasts trial_nearto_expire
        // with expiry_day set to expire_day, turns on the grace flag and stores a count of 1.
        ServiceController<ExpService> paid = Robolectric.buildService(ExpService.class).create();
        assertTrue(JobSupport.idleUntil(() -> lastBroadcast("trial_nearto_expire") != null));
        paid.destroy();
        assertEquals("expire_day", lastBroadcast("trial_nearto_expire").getStringExtra("expiry_day"));
        assertTrue(PreferenceStore.getInstance(app).isGracePeriod());
        assertEquals(1, PreferenceStore.getInstance(app).getExpiryDate());

        // Marking the licence as a trial changes the outcome: the same service now broadcasts
        // trial_expire.
        AppUtils.saveIntSetting(app, "activation_trail_status", 1);
        ServiceController<ExpService> trial = Robolectric.buildService(ExpService.class).create();
        assertTrue(JobSupport.idleUntil(() -> lastBroadcast("trial_expire") != null));
        trial.destroy();
    }

    // A support plan marked expired blocks the home screen; its check-status re-asks the server.
    @Test
    public void supportPlanExpiredBlocksHome() throws Exception {
        JobSupport.activated(app, true);
        // This stored flag makes the home screen open the blocking support-plan dialog.
        AppUtils.saveBooleanSetting(app, "suport_plan_expire", true);
        sideloadedHome();
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Setting", ((TextView) blocked.findViewById(R.id.btnCancel)).getText().toString());
        assertFalse(shadowOf(blocked).isCancelable());
        blocked.findViewById(R.id.btnCheckStatus).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(JobSupport.idleUntil(() -> !loading.isShowing()));
        // Still true after the server's refusal: checking status did not clear the flag.
        assertTrue(AppUtils.getBooleanSetting(app, "suport_plan_expire", false));
    }

    /**
     * The home screen of a build not signed with the maker's key (as one built from this source), for which
     * HomeActivity checks the expiry at start. Robolectric gives no signatures and hands a null binder to a bound
     * service that a device would not connect, so the test gives a signature and leaves MonitorLockService unbound.
     */
    private HomeActivity sideloadedHome() {
        JobSupport.lockServiceUnbound();
        JobSupport.signedBuild(true);
        // setup() runs create, start and resume, so the expiry check has already run by the time
        // the activity is returned.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last match, so when one action was broadcast several times the newest intent
        // is returned.
        Intent found = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) found = sent;
        }
        return found;
    }

    private Intent nextService() {
        Intent next;
        // Takes intents off the started-service queue until it reaches an expiry service. Anything
        // dequeued before it is dropped.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component counts as no match.
            String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (name.equals(ExpService.class.getName()) || name.equals(CheckExpireService.class.getName())) return next;
        }
        // When none is queued, an empty Intent with no component is returned.
        return new Intent();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no alert or it has no message, so idleUntil
        // conditions can compare with equals without null checks.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static String latestAlertText(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        // Also empty when the view is missing or is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so a fragment such as "response: 3)" is enough.
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private static void assertMailTo(Intent chooser, String address) {
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT; only the first recipient is checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(address, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
