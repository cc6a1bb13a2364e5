package net.elrenor.gobrowserkiosklockdown.util;

import android.content.Context;
import android.database.Cursor;

import net.elrenor.gobrowserkiosklockdown.database.DatabaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "allowed_websites" part of the exported settings from the websites and link
 * settings in DatabaseManager, with the fields the importers read back.
 */
public class WebsiteJsonBuilder {

    private final Context context;

    public WebsiteJsonBuilder(Context context) {
        this.context = context;
    }

    /**
     * The store keeps no start-up flag, so "startup" is written as 0. A website whose row cannot
     * be put into JSON is left out.
     */
    public JSONArray buildWebsitesJson() {
        JSONArray websites = new JSONArray();
        DatabaseManager databaseManager = new DatabaseManager(context);
        databaseManager.open();
        Cursor cursor = databaseManager.getAllWebsitesWithSettings();
        while (cursor.moveToNext()) {
            try {
                JSONObject website = new JSONObject();
                website.put("subdomain", cursor.getInt(cursor.getColumnIndex("subdomain")));
                website.put("protocol", cursor.getInt(cursor.getColumnIndex("protocol")));
                website.put("startup", 0);
                website.put("websitelink", cursor.getString(cursor.getColumnIndex("website_link")));
                website.put("websitename", cursor.getString(cursor.getColumnIndex("website_name")));
                String iconPath = cursor.getString(cursor.getColumnIndex("icon_path"));
                if (iconPath != null && !iconPath.isEmpty()) {
                    website.put("iconpath", iconPath);
                }
                website.put("location_setting", cursor.getInt(cursor.getColumnIndex("location_setting")));
                website.put("audiovideo_setting", cursor.getInt(cursor.getColumnIndex("audiovideo_setting")));
                website.put("incognito_mode", cursor.getInt(cursor.getColumnIndex("incognito_mode")));
                websites.put(website);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        databaseManager.close();
        return websites;
    }
}
