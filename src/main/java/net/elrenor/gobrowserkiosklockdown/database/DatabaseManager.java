package net.elrenor.gobrowserkiosklockdown.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

/**
 * The app's local SQLite store: the admin password, the websites with their per-site settings,
 * the cloud-ID history and the admin messages. Each instance has its own connection, opened by
 * open() and closed by close().
 */
public class DatabaseManager {

    private static final String DATABASE_NAME = "gobrowser.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_ADMIN = "admin";
    private static final String TABLE_WEBSITES = "websites";
    private static final String TABLE_LINK_SETTINGS = "link_settings";
    private static final String TABLE_CLOUD_HISTORY = "cloud_history";
    private static final String TABLE_ADMIN_MESSAGES = "admin_messages";

    /**
     * Default admin password, the same value the reset paths write back.
     */
    private static final String DEFAULT_PASSWORD = "0000";

    /**
     * KioskState reads a link-settings row by position: 2 = location, 3 = audio/video,
     * 4 = incognito.
     */
    private static final String[] LINK_SETTINGS_COLUMNS = {"_id", "website_id", "location_setting",
            "audiovideo_setting", "incognito_mode"};

    private final DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public DatabaseManager(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void close() {
        dbHelper.close();
    }

    public String getPassword() {
        String password = "";
        Cursor cursor = database.query(TABLE_ADMIN, new String[]{"password"}, null, null, null, null, "_id");
        if (cursor.moveToFirst()) {
            password = cursor.getString(0);
        }
        cursor.close();
        return password;
    }

    /**
     * Returns the number of rows changed, so callers treat a value above 0 as saved.
     */
    public int updatePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        return database.update(TABLE_ADMIN, values, null, null);
    }

    /**
     * The link goes to website_link (WebsiteNames.getWebsiteName) and the display name to
     * website_name (getWebsiteDisplay), as the importers fill them. Returns the new row id.
     */
    public long insertWebsite(WebsiteNames website) {
        ContentValues values = new ContentValues();
        values.put("subdomain", website.getSubdomain());
        values.put("protocol", website.getWebsiteProtocol());
        values.put("website_link", website.getWebsiteName());
        values.put("website_name", website.getWebsiteDisplay());
        values.put("icon_path", website.getIconImagePath());
        return database.insert(TABLE_WEBSITES, null, values);
    }

    public long insertLinkSettings(int websiteId, int location, int audioVideo, int incognito) {
        ContentValues values = new ContentValues();
        values.put("website_id", websiteId);
        values.put("location_setting", location);
        values.put("audiovideo_setting", audioVideo);
        values.put("incognito_mode", incognito);
        return database.insert(TABLE_LINK_SETTINGS, null, values);
    }

    /**
     * Keeps a whitelist site where the browser reads its switches (by link): its old row goes and
     * the site is stored again with the switches it has now ("1" is on).
     */
    public void saveWebsiteSettings(WebsiteNames website) {
        deleteWebsite(website.getWebsiteName());
        long websiteId = insertWebsite(website);
        insertLinkSettings((int) websiteId, "1".equals(website.getLocationSettings()) ? 1 : 0,
                "1".equals(website.getAvSettings()) ? 1 : 0, "1".equals(website.getIncognitoMode()) ? 1 : 0);
    }

    public void deleteWebsite(String link) {
        database.delete(TABLE_LINK_SETTINGS, "website_id IN (SELECT _id FROM " + TABLE_WEBSITES
                + " WHERE website_link = ?)", new String[]{link});
        database.delete(TABLE_WEBSITES, "website_link = ?", new String[]{link});
    }

    public Cursor getWebsiteByLink(String link) {
        return database.query(TABLE_WEBSITES, null, "website_link = ?", new String[]{link}, null, null, null);
    }

    public Cursor getLinkSettingsByWebsiteId(int websiteId) {
        return database.query(TABLE_LINK_SETTINGS, LINK_SETTINGS_COLUMNS, "website_id = ?",
                new String[]{String.valueOf(websiteId)}, null, null, null);
    }

    /**
     * Every website with its link settings (zeros when it has none), in insertion order.
     */
    public Cursor getAllWebsitesWithSettings() {
        return database.rawQuery("SELECT w.subdomain, w.protocol, w.website_link, w.website_name, w.icon_path,"
                + " IFNULL(l.location_setting, 0) AS location_setting,"
                + " IFNULL(l.audiovideo_setting, 0) AS audiovideo_setting,"
                + " IFNULL(l.incognito_mode, 0) AS incognito_mode"
                + " FROM " + TABLE_WEBSITES + " w LEFT JOIN " + TABLE_LINK_SETTINGS + " l ON l.website_id = w._id"
                + " ORDER BY w._id", null);
    }

    public void deleteAllWebsites() {
        database.delete(TABLE_WEBSITES, null, null);
    }

    public void deleteAllLinkSettings() {
        database.delete(TABLE_LINK_SETTINGS, null, null);
    }

    public void deleteAdminMessages() {
        database.delete(TABLE_ADMIN_MESSAGES, null, null);
    }

    /**
     * Type "1" is an export, "2" an import. A cloud ID already listed gets the new type and time
     * instead of a second row.
     */
    public void insertOrUpdateCloudHistory(String cloudId, String type) {
        ContentValues values = new ContentValues();
        values.put("updated_at", AppUtils.getCurrentTime());
        values.put("type", type);
        int rows = database.update(TABLE_CLOUD_HISTORY, values, "cloud_id = ?", new String[]{cloudId});
        if (rows == 0) {
            values.put("cloud_id", cloudId);
            database.insert(TABLE_CLOUD_HISTORY, null, values);
        }
    }

    /**
     * Oldest first; the history screen reads it from the last row back.
     */
    public Cursor getCloudHistory() {
        return database.query(TABLE_CLOUD_HISTORY, new String[]{"_id", "cloud_id", "updated_at", "type"},
                null, null, null, null, "updated_at, _id");
    }

    public void clearCloudHistory() {
        database.delete(TABLE_CLOUD_HISTORY, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_ADMIN + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_WEBSITES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " subdomain INTEGER, protocol INTEGER, website_link TEXT, website_name TEXT, icon_path TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_LINK_SETTINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " website_id INTEGER, location_setting INTEGER, audiovideo_setting INTEGER, incognito_mode INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_CLOUD_HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " cloud_id TEXT, updated_at TEXT, type TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_ADMIN_MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " admin_name TEXT, admin_message TEXT, message_time TEXT, is_read INTEGER)");
            ContentValues values = new ContentValues();
            values.put("password", DEFAULT_PASSWORD);
            db.insert(TABLE_ADMIN, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
