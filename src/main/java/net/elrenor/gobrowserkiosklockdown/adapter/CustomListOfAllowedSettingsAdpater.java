package net.elrenor.gobrowserkiosklockdown.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.elrenor.gobrowserkiosklockdown.R;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

/**
 * Rows of AllowedSettingsActivity: icon, name and a CheckBox (R.id.checked) that starts checked
 * when the setting named by the row is saved as allowed. The activity toggles the CheckBox on a
 * row click, so the CheckBox itself takes no clicks.
 */
public class CustomListOfAllowedSettingsAdpater extends ArrayAdapter<String> {
    Context context;
    String[] settingNames;
    Integer[] settingIcons;

    public CustomListOfAllowedSettingsAdpater(Context context, String[] settingNames, Integer[] settingIcons) {
        super(context, R.layout.row_allowed_setting, settingNames);
        this.context = context;
        this.settingNames = settingNames;
        this.settingIcons = settingIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_allowed_setting, parent, false);
        }
        ImageView icon = convertView.findViewById(R.id.imgAllowedSetting);
        TextView name = convertView.findViewById(R.id.txtAllowedSetting);
        CheckBox checkBox = convertView.findViewById(R.id.checked);
        icon.setImageResource(settingIcons[position]);
        name.setText(settingNames[position]);
        checkBox.setChecked(AppUtils.getBooleanSetting(context, settingNames[position], false));
        return convertView;
    }
}
