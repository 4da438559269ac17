package com.lorvevel.turkeyvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.core.AppInfo;

import java.util.List;
import java.util.Set;

/**
 * Launcher apps with a check each. The checks are read from and written into the given set of
 * package names, which the screen then saves.
 */
public class BypassAppAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<AppInfo> apps;
    /**
     * This is the caller's own set, so every tap changes what the screen will save.
     */
    private final Set<String> bypassSet;
    /**
     * Set on any tap, even when a second tap undoes the first.
     */
    private boolean changed = false;

    public BypassAppAdapter(Context context, List<AppInfo> apps, Set<String> bypassSet) {
        this.inflater = LayoutInflater.from(context);
        this.apps = apps;
        this.bypassSet = bypassSet;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set again on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bypass_app, parent, false);
        }
        final AppInfo app = apps.get(position);
        final CheckBox check = convertView.findViewById(R.id.app_check);
        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(app.getIcon());
        ((TextView) convertView.findViewById(R.id.app_label)).setText(app.getLabel());
        // The set decides the check, not the app's own selected flag.
        check.setChecked(bypassSet.contains(app.getPackageName()));
        // Replaced on each bind, so a recycled row toggles the app it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Membership in the set decides the toggle; the app's flag and the box follow it.
                boolean selected = !bypassSet.contains(app.getPackageName());
                if (selected) {
                    bypassSet.add(app.getPackageName());
                } else {
                    bypassSet.remove(app.getPackageName());
                }
                app.setSelected(selected);
                check.setChecked(selected);
                changed = true;
            }
        });
        return convertView;
    }
}
