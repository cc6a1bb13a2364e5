/*
 * Drives the look-and-feel settings screen, the home wallpaper screen and the access-denied page
 * through the clicks and dialogs a user would use. Each change is then checked in three places:
 * the local setting read through AppUtils, the preference row's summary, and the value written to
 * the cloud under this test's node. setUp activates the device and gives every test a fresh
 * activation code, so each test writes under its own node. Image picks go through the nested
 * Gallery provider, which serves one small PNG. The main looper is run after every action, so
 * posted work finishes before the assertions read its results.
 */
package net.elrenor.gobrowserkiosklockdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.database.FirebaseDatabase;

import net.elrenor.gobrowserkiosklockdown.services.MonitorLockService;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;
import net.elrenor.gobrowserkiosklockdown.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

/** Look & feel, the home wallpaper and the access-denied page, run as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class LookAndFeelJobsTest {
    /**
     * Static, so it keeps counting across the fresh instance JUnit builds for each test: the first
     * test gets LOOKFEEL1, the next LOOKFEEL2, and so on.
     */
    private static int run;
    private Context ctx;
    /**
     * Activation code and device id joined by a slash, e.g. LOOKFEEL3/<device id>; cloud() and the
     * upload keys are built under it.
     */
    private String node;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        JobSupport.server();
        JobSupport.activated(ctx, true);
        // A code of its own for each test: home screens of earlier tests leave their cloud listeners on, which
        // would echo writes back here, and WallpaperManager can't load under this Robolectric (SDK 35 jar).
        String code = "LOOKFEEL" + (++run);
        AppUtils.saveStringSetting(ctx, "activation_code", code);
        node = code + "/" + AppUtils.getDeviceIdWithMac(ctx);
    }

    // ---- look & feel ----

    @Test
    public void textDialogsSaveForHomeShowInSummaryAndSync() throws Exception {
        // Each text dialog is answered and its value is followed to storage, summary and cloud.
        // The stored keys differ from the rows: the home title is kept under gobrowser_admin, the
        // advance setting is an int under setting_drawer that syncs as notificationSetting, and
        // the tap count is kept under blocked_status.
        PreferenceFragment screen = openLookAndFeel();

        JobSupport.clickPref(screen, R.string.pref_key_homescreen_title);
        enter(R.id.editHomeName, "Lobby");
        assertEquals("Lobby", AppUtils.getStringSetting(ctx, "gobrowser_admin", ""));
        assertEquals("Title: Lobby", summary(screen, R.string.pref_key_homescreen_title));
        assertEquals("Lobby", cloud("App_setting/homescreen_title"));

        JobSupport.clickPref(screen, R.string.pref_key_advance_setting);
        enter(R.id.editHomeName, "30");
        assertEquals(30, AppUtils.getIntSetting(ctx, "setting_drawer", 0));
        assertEquals("30", cloud("App_setting/notificationSetting"));

        JobSupport.clickPref(screen, R.string.pref_key_customize_number_of_taps);
        enter(R.id.EditText_Password, "8");
        assertEquals(8, AppUtils.getIntSetting(ctx, "blocked_status", 0));
        assertEquals("Tap 8 times in homescreen to enter GoBrowser Settings", summary(screen, R.string.pref_key_customize_number_of_taps));
        assertEquals("8", cloud("App_setting/numberofTaps"));

        JobSupport.clickPref(screen, R.string.pref_key_spacing_between_icon);
        // Icon spacing opens its own dialog with its own OK button rather than an AlertDialog,
        // hence enterCustom.
        enterCustom("7");
        assertEquals("7", AppUtils.getStringSetting(ctx, "spacing_between_icon", ""));
        assertEquals("7 pixel", summary(screen, R.string.pref_key_spacing_between_icon));
        assertEquals("7", cloud("App_setting/spacingbetweenIcons"));
    }

    /**
     * List picks store the value, not its label: icon size item 2 saves "200" and reads back as
     * Large (200%), font size item 1 saves "50" and shows as Small (50%), and colour item 8 saves
     * "Red".
     */
    @Test
    public void sizeAndColourListsSaveValuesTheScreenReadsBack() throws Exception {
        PreferenceFragment screen = openLookAndFeel();

        JobSupport.clickPref(screen, R.string.pref_key_icon_size);
        pick(2); // Large (200%)
        JobSupport.clickPref(screen, R.string.pref_key_font_size);
        pick(1); // Small (50%)
        JobSupport.clickPref(screen, R.string.pref_key_font_color);
        pick(8); // Red
        assertEquals("200", AppUtils.getStringSetting(ctx, "icon_size_dp", ""));
        assertEquals("50", AppUtils.getStringSetting(ctx, "text_size_sp", ""));
        assertEquals("Red", AppUtils.getStringSetting(ctx, "text_color", ""));
        assertEquals("200", cloud("App_setting/customizeIcon"));
        assertEquals("50", cloud("App_setting/fontsize"));
        assertEquals("Red", cloud("App_setting/fontcolor"));

        // Opened again, the rows show the stored choices (a stored label used to read back as "Custom").
        screen = openLookAndFeel();
        assertEquals("Application's Icon Size: Large (200%)", summary(screen, R.string.pref_key_icon_size));
        assertEquals("Application's Font Size: Small (50%)", summary(screen, R.string.pref_key_font_size));
        assertEquals("Application's Title Color: Red", summary(screen, R.string.pref_key_font_color));
        // The activity also holds the chosen list positions in static fields, which must agree
        // with the picks.
        assertEquals(2, CustomizeLookFeelActivity.iconSizeIndex);
        assertEquals(1, CustomizeLookFeelActivity.fontSizeIndex);
    }

    /**
     * Checkbox and list rows are changed by calling their change listeners, as the preference
     * framework would, not by clicking.
     */
    @Test
    public void checkboxesOrientationAndRadioPolicies() throws Exception {
        PreferenceFragment screen = openLookAndFeel();

        change(screen, R.string.pref_key_customize_home_screen_timeout, true);
        change(screen, R.string.pref_key_enable_full_screen, true);
        change(screen, R.string.stand_alone_mode, true);
        change(screen, R.string.pref_key_homescreen_orientation, "Landscape");
        assertTrue(AppUtils.getBooleanSetting(ctx, "screen_timeout", false));
        // With the screen-timeout option on, this screen's window is left without
        // FLAG_KEEP_SCREEN_ON.
        assertEquals(0, screen.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(AppUtils.getBooleanSetting(ctx, "enable_full_screen", false));
        assertTrue(AppUtils.getBooleanSetting(ctx, "enable_stand_alone_mode", false));
        assertTrue(((CheckBoxPreference) screen.findPreference(ctx.getString(R.string.stand_alone_mode))).isChecked());
        assertEquals("Landscape", AppUtils.getStringSetting(ctx, "home_screen_orientation", ""));
        assertEquals("Landscape", summary(screen, R.string.pref_key_homescreen_orientation));
        assertEquals("true", cloud("App_setting/system_screen_timeout"));
        assertEquals("true", cloud("App_setting/enable_fullscreen"));
        assertEquals("true", cloud("App_setting/standalonemode"));
        assertEquals("Landscape", cloud("App_setting/screen_orientation"));

        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on before the pick, so Always Off is seen to switch it off rather than merely
        // leave it off.
        wifi.setWifiEnabled(true);
        JobSupport.clickPref(screen, R.string.pref_key_wifi_settings);
        pick(2); // Always Off
        JobSupport.clickPref(screen, R.string.pref_key_bluetooth_settings);
        pick(1); // Always On
        // Both radio policies are kept in PreferenceStore, shown as the row summaries, and applied
        // to the radios at once.
        assertEquals("Always Off", PreferenceStore.getInstance(ctx).getWifiStatus());
        assertEquals("Always On", PreferenceStore.getInstance(ctx).getBluetoothStatus());
        assertEquals("Always Off", summary(screen, R.string.pref_key_wifi_settings));
        assertEquals("Always On", summary(screen, R.string.pref_key_bluetooth_settings));
        assertFalse(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Always On", cloud("peripheral_settings/bluetoothStatus"));
    }

    /**
     * The colour row opens a dialog of swatches; the picked colour must reach storage, the status
     * bar and the settings export.
     */
    @Test
    public void colourPickRecoloursAndKeepsTheScreenFindable() throws Exception {
        PreferenceFragment screen = openLookAndFeel();
        Activity activity = screen.getActivity();
        JobSupport.clickPref(screen, R.string.pref_key_customize_home_title);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The looper is run once the picker shows and again after the click, so the work posted by
        // each step is done before the next.
        idle();
        picker.findViewById(R.id.b3).performClick();
        idle();

        // Button b3 is the third swatch, index 2 of DemoColors. The export assertion masks off the
        // alpha byte, e.g. 0xFF2196F3 is expected as #2196F3.
        int colour = AppUtils.DemoColors.getDemoColors(ctx)[2];
        assertEquals(colour, AppUtils.getIntSetting(ctx, "strPrimaryColor", 0));
        // The status bar takes a darkened form of the colour, not the colour itself.
        assertEquals(AppUtils.darkenColor(colour), activity.getWindow().getStatusBarColor());
        // The rebuilt screen keeps the tag the cloud sync finds it by.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("CustomizeLookFeel"));
        // The settings export carries the picked colour.
        assertEquals(String.format("#%06X", 0xFFFFFF & colour), AppUtils.buildSettingsJson(ctx)
                .getJSONArray("branding_status").getJSONObject(0).getString("backgroundColor"));
    }

    @Test
    public void freeUserCanOnlyChangeTheTapCountAndBadValuesAreRefused() throws Exception {
        // With upgrade_status "0", the home-title colour, wallpaper and access-denied-image rows
        // are disabled, while the tap-count row stays usable.
        AppUtils.saveStringSetting(ctx, "upgrade_status", "0");
        PreferenceFragment screen = openLookAndFeel();
        assertFalse(screen.findPreference(ctx.getString(R.string.pref_key_customize_home_title)).isEnabled());
        assertFalse(screen.findPreference(ctx.getString(R.string.pref_key_wall_set)).isEnabled());
        assertFalse(screen.findPreference(ctx.getString(R.string.pref_key_access_denied_image_title)).isEnabled());
        assertTrue(screen.findPreference(ctx.getString(R.string.pref_key_customize_number_of_taps)).isEnabled());

        JobSupport.clickPref(screen, R.string.pref_key_customize_number_of_taps);
        // Three taps is refused with a toast. Because nothing is saved, getIntSetting falls back
        // to the 5 passed in, and the row keeps its initial summary.
        enter(R.id.EditText_Password, "3");
        assertEquals(ctx.getString(R.string.toast_wrongtapcounts), ShadowToast.getTextOfLatestToast());
        assertEquals(5, AppUtils.getIntSetting(ctx, "blocked_status", 5));
        assertEquals("Tap 5 Times in Homescreen to Enter GoBrowser Settings", summary(screen, R.string.pref_key_customize_number_of_taps));
    }

    // ---- home wallpaper ----

    @Test
    public void customWallpaperFromTheGalleryIsUploadedAndShownOnHome() throws Exception {
        // kiosk.png is the file the gallery serves; its name ends the upload key below.
        File image = galleryImage();
        PreferenceFragment screen = openLookAndFeel();
        JobSupport.clickPref(screen, R.string.pref_key_wall_set);
        // The wallpaper row starts ChangeMainScreenActivity, which is built here from the intent
        // it was started with.
        ChangeMainScreenActivity wall = next(screen.getActivity(), ChangeMainScreenActivity.class);

        // Choosing Custom reveals the image-picking section.
        wall.findViewById(R.id.radiocustom).performClick();
        assertEquals(View.VISIBLE, wall.findViewById(R.id.linearsetWall).getVisibility());
        pickFromGallery(wall, R.id.btnselect);
        wall.findViewById(R.id.linearfilltype).performClick();
        idle();
        pick(1); // Center
        // OK uploads the picked image and saves the choice; the activity then finishes.
        wall.findViewById(R.id.btnok).performClick();
        idle();

        // Upload key example: LOOKFEEL5/<device id>/Set WallpaperImage_kiosk.png. image_url is
        // BASE_URL followed by this key, and the uploaded file lands under
        // filesDir/s3/<bucket>/<key>.
        String key = node + "/Set WallpaperImage_" + image.getName();
        assertTrue(wall.isFinishing());
        assertEquals("set_wallpaper", AppUtils.getStringSetting(ctx, "select_setting", ""));
        assertEquals(image.getAbsolutePath(), AppUtils.getStringSetting(ctx, "image_path", ""));
        assertEquals("Center", AppUtils.getStringSetting(ctx, "fill_type", ""));
        assertEquals(AppUtils.BASE_URL + key, AppUtils.getStringSetting(ctx, "image_url", ""));
        assertTrue(new File(ctx.getFilesDir(), "s3/" + AppUtils.BUCKET_NAME + "/" + key).exists());
        assertEquals("Set Wallpaper", cloud("App_setting/homescreenWallpaper/wallpaperType"));
        assertEquals(AppUtils.BASE_URL + key, cloud("App_setting/homescreenWallpaper/wallpaperImage"));
        assertEquals("Center", cloud("App_setting/homescreenWallpaper/fillType"));

        // Home reads the saved choice: the static HomeActivity.backgroundImage view is visible
        // with CENTER scaling.
        openHome();
        assertEquals(View.VISIBLE, HomeActivity.backgroundImage.getVisibility());
        assertEquals(ImageView.ScaleType.CENTER, HomeActivity.backgroundImage.getScaleType());
        // The drawable may not be set after a single idle, so it is waited for.
        assertTrue(JobSupport.idleUntil(() -> HomeActivity.backgroundImage.getDrawable() != null));

        // A picture whose upload fails (its file is gone by OK) is neither saved nor published: the last one stays.
        File gone = new File(ctx.getCacheDir(), "gone.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", gone);
        // The provider now serves gone.png. Its file is deleted after the pick but before OK, so
        // the upload has nothing to read.
        Gallery.image = gone;
        wall = Robolectric.buildActivity(ChangeMainScreenActivity.class).setup().get();
        pickFromGallery(wall, R.id.btnselect);
        gone.delete();
        wall.findViewById(R.id.btnok).performClick();
        idle();
        // image_url and the cloud value still hold the first upload's key.
        assertEquals(AppUtils.BASE_URL + key, AppUtils.getStringSetting(ctx, "image_url", ""));
        assertEquals(AppUtils.BASE_URL + key, cloud("App_setting/homescreenWallpaper/wallpaperImage"));
    }

    @Test
    public void systemWallpaperOrNoneClearTheImage() throws Exception {
        // An old image_url is stored first, so its clearing can be seen.
        AppUtils.saveStringSetting(ctx, "image_url", "https://storage.example/old.png");
        ChangeMainScreenActivity wall = Robolectric.buildActivity(ChangeMainScreenActivity.class).setup().get();
        wall.findViewById(R.id.radiosystem).performClick();
        wall.findViewById(R.id.btnok).performClick();
        assertEquals("system_wallpaper", AppUtils.getStringSetting(ctx, "select_setting", ""));
        // The fallback "x" tells an emptied setting from a missing one.
        assertEquals("", AppUtils.getStringSetting(ctx, "image_url", "x"));
        assertEquals("System Wallpaper", cloud("App_setting/homescreenWallpaper/wallpaperType"));
        // System Wallpaper also resets the fill type to Fill.
        assertEquals("Fill", AppUtils.getStringSetting(ctx, "fill_type", ""));

        wall = Robolectric.buildActivity(ChangeMainScreenActivity.class).setup().get();
        // Reopened, the screen shows the system radio checked after select_setting was saved as
        // system_wallpaper.
        assertTrue(((android.widget.RadioButton) wall.findViewById(R.id.radiosystem)).isChecked());
        wall.findViewById(R.id.radionone).performClick();
        wall.findViewById(R.id.btnok).performClick();
        assertEquals("no_wallpaper", AppUtils.getStringSetting(ctx, "select_setting", ""));
        assertEquals("None", cloud("App_setting/homescreenWallpaper/wallpaperType"));
        // None publishes an empty image along with its type.
        assertEquals("", cloud("App_setting/homescreenWallpaper/wallpaperImage"));

        openHome();
        // With no wallpaper, home hides the background view.
        assertEquals(View.GONE, HomeActivity.backgroundImage.getVisibility());
    }

    // ---- access-denied page ----

    @Test
    public void accessDeniedTextAndImageAreStoredForTheBrowser() throws Exception {
        File image = galleryImage();
        PreferenceFragment screen = openLookAndFeel();

        // Only the title field is changed; the message keeps its default text, and that text is
        // what reaches the cloud.
        JobSupport.clickPref(screen, R.string.pref_key_access_denied_message_title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTitle)).setText("Blocked");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Blocked", cloud("Setting/denied_page/accessDeniedTitle"));
        assertEquals(ctx.getString(R.string.textview_text_gobrowser_disable_website), cloud("Setting/denied_page/accessDeniedMessage"));

        JobSupport.clickPref(screen, R.string.pref_key_access_denied_image_title);
        // The image row starts AccessDeniedImageActivity; its upload key takes the
        // AccessDeniedImage_ prefix instead of the wallpaper's.
        AccessDeniedImageActivity denied = next(screen.getActivity(), AccessDeniedImageActivity.class);
        pickFromGallery(denied, R.id.btnAccessDeniedSelect);
        denied.findViewById(R.id.btnAccessDeniedOk).performClick();
        idle();

        String key = node + "/AccessDeniedImage_" + image.getName();
        assertEquals(AppUtils.BASE_URL + key, cloud("Setting/denied_page/accessDeniedImage"));
        assertTrue(new File(ctx.getFilesDir(), "s3/" + AppUtils.BUCKET_NAME + "/" + key).exists());
        assertTrue(denied.isFinishing());
    }

    // ---- helpers ----

    /** The gallery the picker answers from: one image, known by its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set before each pick. query and openFile both read it, so it must be set when the picked
         * Uri is resolved.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever Uri is asked for, one row is returned with the file's absolute path in
            // MediaStore's DATA column, for code that turns a picked Uri into a path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{image.getAbsolutePath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the same file read-only to code that opens the Uri as a stream.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no Uri, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File galleryImage() throws Exception {
        // A 4x4 RGB PNG in the cache dir, overwritten on each call.
        File image = new File(ctx.getCacheDir(), "kiosk.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        Gallery.image = image;
        Robolectric.setupContentProvider(Gallery.class, "lookfeel.gallery");
        return image;
    }

    /** Select (storage granted), then the gallery answers the ACTION_PICK with the image's content Uri. */
    private void pickFromGallery(Activity activity, int selectId) {
        // Storage is granted before Select is pressed, so the screen has no permission to ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(selectId).performClick();
        // The picker is expected as an ACTION_PICK on external images, started for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData()); // the user's photos
        // The result goes back through receiveResult, as onActivityResult would get it, carrying
        // the provider's Uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://lookfeel.gallery/images/1")));
        idle();
    }

    private void openHome() {
        JobSupport.startFirebase();
        // Robolectric's package has no signatures (any certificate but the store's is the website build), and it
        // hands a null binder to a bound service a device would not connect: MonitorLockService stays unbound.
        JobSupport.lockServiceUnbound();
        JobSupport.signedBuild(true);
        // Building HomeActivity applies the saved wallpaper; tests read it through its static
        // backgroundImage.
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
    }

    private PreferenceFragment openLookAndFeel() {
        CustomizeLookFeelActivity activity = Robolectric.buildActivity(CustomizeLookFeelActivity.class).setup().get();
        // Idling lets pending fragment work finish before the fragment is looked up by its tag.
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("CustomizeLookFeel");
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the last click started the expected activity. The target is then built with
        // that intent, so its extras arrive.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void change(PreferenceFragment screen, int key, Object value) {
        Preference row = screen.findPreference(ctx.getString(key));
        // A checkbox takes the new state only when its listener returns true, as in the framework;
        // list values such as Landscape are left to the listener.
        if (row.getOnPreferenceChangeListener().onPreferenceChange(row, value) && row instanceof CheckBoxPreference) {
            ((CheckBoxPreference) row).setChecked((Boolean) value);
        }
    }

    private String summary(PreferenceFragment screen, int key) {
        // String.valueOf turns a null summary into "null" instead of throwing.
        return String.valueOf(screen.findPreference(ctx.getString(key)).getSummary());
    }

    /** Types into the latest AlertDialog and presses OK. */
    private void enter(int editId, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(editId)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the custom-size dialog and presses its OK. */
    private void enterCustom(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtTxtCustomSize)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private void pick(int item) {
        // Clicks the item at that index in the latest list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private Object cloud(String path) {
        // Paths are relative to this test's node, e.g. App_setting/fontsize under
        // LOOKFEEL2/<device id>. Values are compared against strings, so numbers are expected as
        // text such as "30".
        return JobSupport.cloudValue(FirebaseDatabase.getInstance().getReference(node + "/" + path));
    }

    private static void idle() {
        // Runs everything queued on the main looper, including work posted by clicks and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
