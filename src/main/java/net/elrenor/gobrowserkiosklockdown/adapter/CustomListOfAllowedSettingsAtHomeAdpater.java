/*
 * Each call to isEnabled or getView reads the row's saved boolean, so the rows follow the current
 * settings without a new adapter. enabledCount is only tested for zero.
 */
package net.elrenor.gobrowserkiosklockdown.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

/**
 * Rows of PeripheralSettingsActivity. Every name keeps its row, because the activity maps a click
 * position to settingNames[position]; rows whose setting is not allowed are hidden and disabled.
 * With no allowed setting (enabledCount 0) the list is empty.
 */
public class CustomListOfAllowedSettingsAtHomeAdpater extends ArrayAdapter<String> {
    Context context;
    String[] settingNames;
    Integer[] settingIcons;
    int enabledCount;

    public CustomListOfAllowedSettingsAtHomeAdpater(Context context, String[] settingNames, Integer[] settingIcons, int enabledCount) {
        super(context, R.layout.row_allowed_setting_at_home, settingNames);
        this.context = context;
        this.settingNames = settingNames;
        this.settingIcons = settingIcons;
        this.enabledCount = enabledCount;
    }

    @Override
    public int getCount() {
        // For example, enabledCount 2 with 5 names gives 5 rows, 3 of them hidden.
        return enabledCount == 0 ? 0 : settingNames.length;
    }

    @Override
    public boolean isEnabled(int position) {
        return AppUtils.getBooleanSetting(context, settingNames[position], false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_allowed_setting_at_home, parent, false);
        }
        ImageView icon = convertView.findViewById(R.id.imgAllowedSettingAtHome);
        TextView name = convertView.findViewById(R.id.txtAllowedSettingAtHome);
        icon.setImageResource(settingIcons[position]);
        name.setText(settingNames[position]);
        // Visibility is set on every call, so a recycled row hidden for one setting is shown again
        // for an allowed one.
        convertView.findViewById(R.id.rowAllowedSettingAtHome).setVisibility(isEnabled(position) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
