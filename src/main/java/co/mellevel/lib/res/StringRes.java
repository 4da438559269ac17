package co.mellevel.lib.res;

import com.lorvevel.turkeyvpn.R;

/**
 * String resource ids used by this library.
 */
public final class StringRes {
    public static final int app_name = R.string.app_name;
    /**
     * Name and description of the notification channel, which the system shows in the app's
     * notification settings.
     */
    public static final int channel_connection_status_name = R.string.channel_connection_status_name;
    public static final int channel_connection_status_description = R.string.channel_connection_status_description;
    /**
     * One string per status named in OpenVpnCallback.
     */
    public static final int state_auth = R.string.state_auth;
    public static final int state_connected = R.string.state_connected;
    public static final int state_connecting = R.string.state_connecting;
    public static final int state_disconnected = R.string.state_disconnected;
    public static final int state_get_config = R.string.state_get_config;
    public static final int state_starting = R.string.state_starting;
    public static final int state_wait = R.string.state_wait;
}
