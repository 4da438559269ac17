package com.lorvevel.turkeyvpn.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnEventListener;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.VpnServer;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.iap.IapGeneralActivity;
import com.lorvevel.turkeyvpn.activity.iap.VipGuideActivity;
import com.lorvevel.turkeyvpn.application.AppContext;
import com.lorvevel.turkeyvpn.core.ConnectFailDialog;
import com.lorvevel.turkeyvpn.core.ProgressAnimator;
import com.lorvevel.turkeyvpn.core.PromoDialogs;
import com.lorvevel.turkeyvpn.fragment.DisconnectAdDialog;
import com.lorvevel.turkeyvpn.fragment.RateFragment;
import com.lorvevel.turkeyvpn.util.AppSettings;

import java.util.HashSet;
import java.util.Set;

/**
 * The main screen: connect and disconnect, the state and current server, and the way to the other
 * screens. VpnAgent reports through VpnEventListener: onServerConnecting fires when the connection
 * really starts, onServerConnected once it is up and onServerSelected when it has stopped for good.
 */
public class VpnMainActivity extends BaseActivity implements VpnEventListener, View.OnClickListener {
    /**
     * Each request code must be distinct, because onActivityResult tells the results apart by it.
     */
    private static final int REQUEST_VPN_PERMISSION = 1;
    private static final int REQUEST_SERVERS = 2;
    private static final int REQUEST_BYPASS = 3;
    private static final int REQUEST_FULL_NATIVE_AD = 4;

    // Ad load and show timings and the full-screen native placement, as the ad config names them.
    private static final String TIMING_LAUNCH = "app_launch";
    private static final String TIMING_CONNECTED = "vpn_connected";
    private static final String PLACEMENT_FULL_NATIVE = "full_native";

    private VpnAgent vpnAgent;
    private TextView stateText;
    private TextView serverText;
    private TextView connectButton;
    private ProgressBar progressBar;
    private ObjectAnimator progressAnimator;
    // Set from the connect until it is up or has stopped; a stop while set is a failed connect.
    private boolean connecting;
    // The server to connect to once the running connection has stopped.
    private VpnServer nextServer;
    /**
     * Set when a connect is asked for while one runs or starts. onServerSelected then connects to
     * nextServer instead of reporting a failure; a null nextServer lets the agent pick.
     */
    private boolean reconnectPending;
    // Hosts that this connect has tried and not connected to; the agent's retries skip them.
    private final Set<String> triedHosts = new HashSet<>();
    /**
     * Failed connects over this activity's life, handed to the promo card. It is never reset here.
     */
    private int connectFailCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        stateText = findViewById(R.id.state_text);
        serverText = findViewById(R.id.server_text);
        connectButton = findViewById(R.id.connect_button);
        progressBar = findViewById(R.id.connect_progress);
        connectButton.setOnClickListener(this);
        findViewById(R.id.servers_button).setOnClickListener(this);
        findViewById(R.id.bypass_button).setOnClickListener(this);
        findViewById(R.id.faq_button).setOnClickListener(this);
        findViewById(R.id.about_button).setOnClickListener(this);
        findViewById(R.id.vip_button).setOnClickListener(this);

        vpnAgent = VpnAgent.getInstance(this);
        vpnAgent.addListener(this);
        updateState();
        // VIP users get no ads, so nothing is loaded for them.
        if (!UserSession.isVip()) {
            AdManager2.preloadAds(this);
            new AdManager2.Builder(this).withConfigKey(TIMING_LAUNCH).build().loadAds();
        }

        AppContext app = (AppContext) getApplication();
        if (app.isShowVipGuide() && !UserSession.isVip()) {
            startActivity(new Intent(this, VipGuideActivity.class));
        } else {
            PromoDialogs.showUpgradeDialog(this, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Detached so no agent event reaches this activity after it is destroyed.
        vpnAgent.removeListener(this);
        ProgressAnimator.cancelAnimation(progressAnimator);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the screen here; the exit dialog decides.
        PromoDialogs.showExitDialog(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.connect_button) {
            // While a connect is starting or the VPN runs, the button means disconnect.
            if (connecting || vpnAgent.isVpnRunning()) {
                showDisconnectAds();
            } else {
                connect(vpnAgent.getCurrentServer());
            }
        } else if (id == R.id.servers_button) {
            startActivityForResult(new Intent(this, ServersActivity.class), REQUEST_SERVERS);
        } else if (id == R.id.bypass_button) {
            startActivityForResult(new Intent(this, BypassVpnActivity.class), REQUEST_BYPASS);
        } else if (id == R.id.faq_button) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if (id == R.id.about_button) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.vip_button) {
            startActivity(new Intent(this, IapGeneralActivity.class));
        }
    }

    /**
     * Connects to the server, or to the one VpnAgent picks when it is null. A running connection
     * is stopped first and the connect follows once it has stopped.
     */
    private void connect(VpnServer server) {
        // The running or starting connection is stopped first. The connect to server follows in
        // onServerSelected once the stop arrives.
        if (vpnAgent.isVpnRunning() || connecting) {
            nextServer = server;
            reconnectPending = true;
            vpnAgent.onConnectFailed();
            return;
        }
        connecting = true;
        // A new connect may retry hosts that failed last time.
        triedHosts.clear();
        stateText.setText(R.string.state_connecting);
        connectButton.setEnabled(false);
        // The bar is animated only to 90 over 10 s; 100 is set when the connection is up.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 90).setDuration(10000L);
        ProgressAnimator.animateProgress(this, progressAnimator, 90);
        vpnAgent.onConnectStart(server);
    }

    /**
     * Asks before a disconnect; the dialog shows an ad to non-VIP users.
     */
    public void showDisconnectAds() {
        // Disabled so the dialog cannot be opened twice; enableConnectButton turns it back on.
        connectButton.setEnabled(false);
        new DisconnectAdDialog().show(getSupportFragmentManager(), "disconnect");
    }

    /**
     * Called by the disconnect dialog once the user has stopped the VPN.
     */
    public void onVpnDisconnected() {
        // Clearing both flags means a later stop is neither a failed connect nor a reconnect, so a
        // pending reconnect is dropped.
        connecting = false;
        reconnectPending = false;
        ProgressAnimator.cancelAnimation(progressAnimator);
        progressBar.setProgress(0);
        stateText.setText(R.string.state_disconnected);
    }

    public void enableConnectButton() {
        connectButton.setEnabled(true);
    }

    private void updateState() {
        boolean running = vpnAgent.isVpnRunning();
        // Connecting is shown only while the flag is set and the VPN is not yet running.
        stateText.setText(running ? R.string.state_connected : connecting ? R.string.state_connecting : R.string.state_disconnected);
        connectButton.setText(running ? R.string.disconnect_exit : R.string.connect);
        VpnServer server = vpnAgent.getCurrentServer();
        // A null server means the agent picks one, shown as the auto label.
        serverText.setText(server != null ? server.country + " " + server.host : getString(R.string.server_auto));
    }

    private void onConnectFail() {
        // The agent is stopped before the count rises, so the promo card sees this failure.
        vpnAgent.onConnectFailed();
        connectFailCount++;
        // When showPromoCard returns false, no card was shown and the fail dialog is shown
        // instead.
        if (!PromoDialogs.showPromoCard(this, connectFailCount, new PromoDialogs.PromoListener() {
            @Override
            public void onRetry() {
                connect(vpnAgent.getCurrentServer());
            }

            @Override
            public void onOpenApp() {
            }
        })) {
            ConnectFailDialog dialog = new ConnectFailDialog(this);
            dialog.setListener(new ConnectFailDialog.ConnectFailListener() {
                @Override
                public void onRetry() {
                    connect(vpnAgent.getCurrentServer());
                }

                @Override
                public void onUpgrade() {
                    startActivity(new Intent(VpnMainActivity.this, IapGeneralActivity.class));
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows the rating prompt unless the user has rated or dismissed it.
     */
    private void showRatePrompt() {
        // The tag check stops a second rating fragment being added on top of one already shown.
        if (AppSettings.isRatedInStore(this) || AppSettings.isRatingDismissed(this)
                || getSupportFragmentManager().findFragmentByTag("rating") != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("source", "connected");
        RateFragment fragment = new RateFragment();
        fragment.setArguments(args);
        // This can run from agent callbacks or onActivityResult after state is saved, where a
        // plain commit throws; the prompt may then be lost.
        getSupportFragmentManager().beginTransaction().add(R.id.rate_container, fragment, "rating").commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                vpnAgent.onConnectStart(vpnAgent.getCurrentServer());
            } else {
                // A refused permission is handled like a user stop, and the button comes back.
                onVpnDisconnected();
                enableConnectButton();
            }
        } else if (requestCode == REQUEST_SERVERS && resultCode == Activity.RESULT_OK && data != null) {
            // The result carries either a server, or the reset flag, which connects with null so
            // the agent picks.
            VpnServer server = (VpnServer) data.getSerializableExtra("vpn_server");
            if (server != null) {
                connect(server);
            } else if (data.getBooleanExtra("reset_current_server", false)) {
                connect(null);
            }
        } else if (requestCode == REQUEST_BYPASS && resultCode == Activity.RESULT_OK) {
            // The bypass list is applied when the tunnel is built, so a running VPN reconnects.
            if (vpnAgent.isVpnRunning()) {
                connect(vpnAgent.getCurrentServer());
            }
        } else if (requestCode == REQUEST_FULL_NATIVE_AD) {
            // Whatever the ad screen returns, the rating prompt follows it.
            showRatePrompt();
        }
    }

    @Override
    public void onPrepared() {
        updateState();
    }

    @Override
    public void onServerConnected(VpnServer currentVpn) {
        // Connected: the connect is over, and the next one starts with no tried hosts.
        connecting = false;
        triedHosts.clear();
        ProgressAnimator.cancelAnimation(progressAnimator);
        progressBar.setProgress(100);
        enableConnectButton();
        updateState();
        if (!UserSession.isVip()) {
            // showAd may return null when no ad is ready.
            AdBase ad = new AdShow.Builder(this).setTimings(TIMING_CONNECTED).build().showAd();
            if (ad != null) {
                ad.onShowRequested();
            }
            if (AdShow.hasReadyAd(PLACEMENT_FULL_NATIVE)) {
                Intent intent = new Intent(this, FullNativeAdActivity.class);
                intent.putExtra("placement_name", PLACEMENT_FULL_NATIVE);
                startActivityForResult(intent, REQUEST_FULL_NATIVE_AD);
                // Returns so the rating prompt waits until the ad screen comes back.
                return;
            }
        }
        showRatePrompt();
    }

    @Override
    public void onDisconnected() {
        updateState();
    }

    @Override
    public boolean onRetryError(int code, String msg) {
        // The agent tries the server's next port only when a listener accepts it.
        return true;
    }

    @Override
    public void onError(int code, String msg) {
        // 2 (no server) and 7 (activation refused) mean the app's data could not be loaded.
        if (code == 2 || code == 7) {
            PromoDialogs.showErrorAndExit(this);
            return;
        }
        // Read before onVpnDisconnected clears it.
        boolean wasConnecting = connecting;
        onVpnDisconnected();
        enableConnectButton();
        if (wasConnecting) {
            onConnectFail();
        }
    }

    @Override
    public void onServerConnecting(VpnServer currentVpn) {
        // The host now being tried counts as tried, so isServerUsable refuses it if the agent
        // comes back to it.
        triedHosts.add(currentVpn.host);
        updateState();
    }

    @Override
    public void onServerSelected(VpnServer currentVpn) {
        // Both flags are read before onVpnDisconnected clears them.
        boolean wasConnecting = connecting;
        boolean reconnect = reconnectPending;
        onVpnDisconnected();
        enableConnectButton();
        updateState();
        if (reconnect) {
            VpnServer server = nextServer;
            // Cleared before connect, which may set it again, so a later stop does not reuse it.
            nextServer = null;
            connect(server);
        } else if (wasConnecting) {
            // Only a stop during a connect counts as a failed connect; stopping a running VPN does
            // not.
            onConnectFail();
        }
    }

    @Override
    public long getServerLatency(VpnServer server) {
        // Every server gets 0, so none is favoured by latency.
        return 0;
    }

    @Override
    public void onServiceIntent(Intent serviceIntent) {
        // The result comes back under REQUEST_VPN_PERMISSION.
        startActivityForResult(serviceIntent, REQUEST_VPN_PERMISSION);
    }

    @Override
    public boolean isServerUsable(VpnServer vpnServer) {
        // The agent moves on to the next server it picked only when a listener accepts it: one
        // that has not been tried in this connect.
        return triedHosts.add(vpnServer.host);
    }
}
