/*
 * Adapts the allowed-website list for a ListView, reusing recycled rows through a holder kept in
 * the view's tag. Each bind sets the display name and link, then wires the two buttons to the item
 * at that position. Edit hands the WebsiteNames to LinkSettingActivity as "result" with "update" =
 * 1. Delete asks for confirmation, then removes the entry through FirebaseSettingsSync. For the
 * entry keyed "default", it also stores a flag and reloads ManageWebsitesActivity's list.
 */
package net.elrenor.gobrowserkiosklockdown.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elrenor.gobrowserkiosklockdown.LinkSettingActivity;
import net.elrenor.gobrowserkiosklockdown.ManageWebsitesActivity;
import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.pojo.WebsiteNames;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

/**
 * Rows of ManageWebsitesActivity: each allowed site with its name and address, an edit button
 * (LinkSettingActivity in update mode) and a delete button.
 */
public class ManageWebsiteAdapter extends ArrayAdapter<WebsiteNames> {
    Activity activity;
    int layoutId;
    ArrayList<WebsiteNames> websites;
    LayoutInflater inflater;

    /**
     * The same list goes to ArrayAdapter and to the field that getView reads, so both work on one
     * list.
     */
    public ManageWebsiteAdapter(Activity activity, int layoutId, ArrayList<WebsiteNames> websites) {
        super(activity, layoutId, websites);
        this.activity = activity;
        this.layoutId = layoutId;
        this.websites = websites;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final WebsiteViewHolder viewHolder;
        // A null convertView means a fresh row: inflate it and cache its views in a new holder.
        // Otherwise the holder is taken back from the tag, which only this branch sets.
        if (convertView == null) {
            viewHolder = new WebsiteViewHolder();
            convertView = inflater.inflate(layoutId, parent, false);
            viewHolder.nameText = convertView.findViewById(R.id.txtWebsiteName);
            viewHolder.urlText = convertView.findViewById(R.id.txtWebsiteUrl);
            viewHolder.editButton = convertView.findViewById(R.id.imgEditWebsite);
            viewHolder.deleteButton = convertView.findViewById(R.id.imgDeleteWebsite);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WebsiteViewHolder) convertView.getTag();
        }
        // Final so the click listeners below capture this row's own item.
        final WebsiteNames website = websites.get(position);
        viewHolder.nameText.setText(website.getWebsiteDisplay());
        // getWebsiteName is the link (stored as website_link), so the second line shows the
        // address while getWebsiteDisplay is the title.
        viewHolder.urlText.setText(website.getWebsiteName());

        // Listeners are replaced on every bind, so a recycled row's buttons act on its current
        // item, not the one it was first built for.
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LinkSettingActivity.class);
                // putExtra with an object compiles only because WebsiteNames is Serializable or
                // Parcelable; the receiving screen reads it back under the key "result".
                intent.putExtra("result", website);
                intent.putExtra("update", 1);
                activity.startActivity(intent);
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setTitle("Delete Website")
                        .setMessage("Remove " + website.getWebsiteDisplay() + " from the allowed websites?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs for every entry, including the built-in one, before the
                                // flag check below.
                                FirebaseSettingsSync.getInstance().removeWhitelistEntry(website);
                                // The built-in site is not a whitelist entry until it is edited;
                                // it is hidden by this flag, so the list is reloaded here.
                                if ("default".equals(website.getFirebaseKey())) {
                                    AppUtils.saveBooleanSetting(activity, "default_web_delete", true);
                                    ManageWebsitesActivity.loadWebsiteInfo();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        return convertView;
    }

    private static class WebsiteViewHolder {
        TextView nameText;
        TextView urlText;
        ImageView editButton;
        ImageView deleteButton;
    }
}
