package com.lorvevel.turkeyvpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;

import com.lorvevel.turkeyvpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Servers of one tab: tab 0 lists the IPsec servers (UserSession.cachedServers), any other tab
 * the OpenVPN servers (UserSession.validServers).
 */
public class ServerListAdapter extends BaseAdapter {
    private final Context context;
    private final ServerType type;
    private final int tabIndex;
    private List<VpnServer> servers = new ArrayList<>();

    public ServerListAdapter(Context context, ServerType type, int tabIndex) {
        this.context = context;
        this.type = type;
        this.tabIndex = tabIndex;
        refresh();
    }

    public ServerType getType() {
        return type;
    }

    /**
     * Reloads this tab's servers from UserSession.
     */
    public void refresh() {
        // Tab 0 reads the IPsec list and every other index reads the OpenVPN list.
        List<VpnServer> source = tabIndex == 0 ? UserSession.cachedServers : UserSession.validServers;
        // The list is copied, so later changes in UserSession show only after the next refresh. A
        // null source gives an empty list.
        servers = source != null ? new ArrayList<>(source) : new ArrayList<VpnServer>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, and it changes after each refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        VpnServer server = servers.get(position);
        String name = server.country;
        // A null or empty area leaves the country alone; otherwise it becomes, e.g., "DE -
        // Frankfurt".
        if (server.area != null && !server.area.isEmpty()) {
            name += " - " + server.area;
        }
        String info = context.getString(server.isVipServer ? R.string.vip : R.string.free);
        // A delay of 0 or less is left out. A positive one adds, e.g., " · 120 ms" after the VIP
        // or free label.
        if (server.delay > 0) {
            info += " · " + server.delay + " ms";
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(name);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(info);
        return convertView;
    }
}
