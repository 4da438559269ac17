/*
 * Shows the VPN server lists in swipeable tabs, lets the user pick one server or a whole server
 * type, and hands the choice back to the caller through setResult before finishing.
 * ServerPagerAdapter builds one page per entry in its type list, and each page registers its
 * ServerListAdapter in serverAdapters through addServerList. A StepReceiver listens for
 * ServerFetcher progress broadcasts. It starts and stops the pull-to-refresh spinner, rebuilds the
 * tabs when VIP status or the custom tab name changes, and refreshes the lists. As an AdFilter the
 * activity takes ads for a bottom slot on the FREE page: it places one at once when the pager is
 * idle, or holds one while the pager scrolls.
 */
package com.lorvevel.turkeyvpn.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdFilter;
import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.ad.provider.AdmobBannerAd;
import co.mellevel.lib.ad.provider.FacebookBannerAd;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.adapter.ServerListAdapter;
import com.lorvevel.turkeyvpn.billing.BillingAgent;
import com.lorvevel.turkeyvpn.util.AppPrefs;
import com.lorvevel.turkeyvpn.util.ToastHelper;
import com.lorvevel.turkeyvpn.core.ServerIapGuide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServersActivity extends BaseActivity implements AdFilter {
    private Context context;
    private ViewPager viewPager;
    private ServerPagerAdapter pagerAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private StepReceiver stepReceiver;
    private List<ServerListAdapter> serverAdapters = new ArrayList<>();
    /**
     * Copy of UserSession.isVip() taken in onCreate and changed only by StepReceiver when the
     * status flips. loadTypes and the item click listener read this copy, not the live session.
     */
    private boolean vip;
    private VpnAgent vpnAgent;
    /**
     * True when a custom server tab name was stored at the last check. setupViews sets it only
     * when the preferTabFixed resource is false, so otherwise it stays false until StepReceiver
     * compares and updates it.
     */
    private boolean hasCustomTab = false;
    private ServerIapGuide iapGuide;
    /**
     * Set by refreshServers when the fetcher was already busy, so that shouldStopRefresh lets the
     * next STEP_FINISH pass without hiding the spinner.
     */
    private boolean pendingRefresh = false;
    private TabLayout tabLayout;
    /**
     * Ad held by accepts while the pager scrolls, with its priority in pendingPriority, where -1
     * means nothing is held. Both here and in placeAd a lower priority number beats a higher one.
     */
    private AdBase pendingAd;
    private int pendingPriority = -1;
    /**
     * Last state reported by pageListener. accepts places an ad at once only while this is idle.
     */
    private int pageScrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Created only when the user is not VIP at creation. removeAdViews does nothing while this is
     * null.
     */
    private BannerAdAgent bannerAgent;

    /**
     * Views are wired before the receiver so the spinner exists. A fetch already in progress is
     * then mirrored: the spinner turns on if the fetcher is busy at or before
     * STEP_FILTER_SERVER_SUCCESS, or, past that step, only while it sits at the ping step that
     * matches the agent's protocol ("ov" or "ipsec"). The receiver registered here is unregistered
     * in onDestroy, so the two must stay paired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnAgent = VpnAgent.getInstance(context);
        vip = UserSession.isVip();
        iapGuide = AppPrefs.getIapGuide();
        setContentView(R.layout.activity_servers);
        setupViews();

        stepReceiver = new StepReceiver();
        registerReceiver(stepReceiver, new IntentFilter(OpenVpnBinary.getActivateAction(context)));
        if (ServerFetcher.isBusy()) {
            STEP current = ServerFetcher.getCurrentStep();
            if (current.mStepNum <= STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum) {
                swipeRefresh.setRefreshing(true);
            } else {
                if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                    if (current.mStepNum == STEP.STEP_PING_SERVER.mStepNum) {
                        swipeRefresh.setRefreshing(true);
                    }
                } else if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                    if (current.mStepNum == STEP.STEP_PING_SERVER_IPSEC.mStepNum) {
                        swipeRefresh.setRefreshing(true);
                    }
                }
            }
        }

        // Only the tab the IAP guide puts first decides which list event is logged on open.
        if (iapGuide == ServerIapGuide.VIP_TAB_FIRST_WITH_TRIAL || iapGuide == ServerIapGuide.VIP_TAB_FIRST_WITHOUT_TRIAL) {
            StatAgent.logEvent(context, "server_vip_list_show");
        } else {
            StatAgent.logEvent(context, "server_free_list_show");
        }

        if (!UserSession.isVip() && bannerAgent == null) {
            bannerAgent = new BannerAdAgent(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_servers, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clears any rerun that refreshServers requested, so a fetch started for this screen is
        // not repeated after the screen is gone. The page listener and receiver added in
        // setupViews and onCreate are released here.
        ServerFetcher.setForcedRerun(false);
        viewPager.removeOnPageChangeListener(pageListener);
        unregisterReceiver(stepReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Skipped while the spinner shows, so the menu can't start a second refresh or set a
            // forced rerun on top of the one already running.
            if (!swipeRefresh.isRefreshing()) {
                refreshServers();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.server_view_pager);
        swipeRefresh = findViewById(R.id.server_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers();
            }
        });

        pagerAdapter = new ServerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.server_tabs);
        // Tabs scroll only when the preferTabFixed resource is false and a custom tab name is
        // stored. StepReceiver repeats this choice when the name appears or disappears.
        if (getResources().getBoolean(R.bool.preferTabFixed)) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            hasCustomTab = !TextUtils.isEmpty(VpnPrefs.getCustomServerTabName(context));
            if (hasCustomTab) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }
        }
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * When the fetcher is already running, a forced rerun is requested and pendingRefresh records
     * it, so the spinner outlasts the current run's finish step and stops only after the rerun.
     * The spinner is turned on before the agent refresh is asked for, which keeps
     * checkEmptyAndReload and the menu from starting another one.
     */
    private void refreshServers() {
        pendingRefresh = ServerFetcher.isBusy();
        if (pendingRefresh) {
            ServerFetcher.setForcedRerun(true);
        }
        swipeRefresh.setRefreshing(true);
        vpnAgent.refreshConnectionState(true);
    }

    /**
     * Runs each time a page registers its adapter. It refreshes only when nothing is refreshing
     * and the first registered adapter is missing or empty. Because refreshServers turns the
     * spinner on, later pages in the same rebuild skip the refresh, so at most one refresh starts
     * per rebuild.
     */
    private void checkEmptyAndReload() {
        if (getIntent() != null) {
            if (!swipeRefresh.isRefreshing() && (serverAdapters == null || serverAdapters.isEmpty() || serverAdapters.get(0).getCount() == 0)) {
                refreshServers();
            }
        }
    }

    @SuppressLint("InflateParams")
    private void addServerList(ListView listView, ServerType serverType, int tabIndex) {
        ServerListAdapter serverAdapter = new ServerListAdapter(context, serverType, tabIndex);
        listView.setAdapter(serverAdapter);
        listView.setOnItemClickListener(new ServerItemClickListener(serverAdapter, tabIndex));
        serverAdapters.add(serverAdapter);
        checkEmptyAndReload();
    }

    /**
     * Finds the FREE page root, the only page given the server_root id, and checks each existing
     * ad container in turn. An existing ad is removed only if its Integer tag is a larger number
     * than pendingPriority; otherwise placement fails. Example: a banner tagged 2 is replaced by a
     * pending ad of priority 1, but a pending ad of priority 2 or 3 returns false. A container
     * without an Integer tag also blocks placement.
     */
    private boolean placeAd() {
        ConstraintLayout rootLayout = findViewById(R.id.server_root);
        // Null when no FREE page exists, as for a VIP user, so no ad is placed.
        if (rootLayout == null) {
            return false;
        }

        View adView = rootLayout.findViewById(R.id.ad_native_container);
        if (adView != null) {
            Object tag = adView.getTag();
            if (tag instanceof Integer && (int) tag > pendingPriority) {
                rootLayout.removeView(adView);
            } else {
                return false;
            }
        }

        adView = rootLayout.findViewById(R.id.admob_banner_frame);
        if (adView != null) {
            Object tag = adView.getTag();
            if (tag instanceof Integer && (int) tag > pendingPriority) {
                rootLayout.removeView(adView);
            } else {
                return false;
            }
        }

        adView = rootLayout.findViewById(R.id.facebook_banner_container);
        if (adView != null) {
            Object tag = adView.getTag();
            if (tag instanceof Integer && (int) tag > pendingPriority) {
                rootLayout.removeView(adView);
            } else {
                return false;
            }
        }

        // Each new view is tagged with its priority so the next call can compare against it, and
        // the list is re-anchored to end at the ad's top edge. Ad types other than these three
        // return false.
        if (pendingAd instanceof AdmobBannerAd) {
            AdmobBannerAd ad = (AdmobBannerAd) pendingAd;
            // The AdMob banner keeps its own width and is centred horizontally at the bottom. The
            // other two ad types span the full width.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            ViewGroup adContainer = ad.getAdView();
            rootLayout.addView(adContainer, layoutParams);
            adContainer.setTag(pendingPriority);
            anchorListBelow(adContainer.getId());
            return true;
        } else if (pendingAd instanceof FacebookBannerAd) {
            FacebookBannerAd ad = (FacebookBannerAd) pendingAd;
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            ad.renderInto(rootLayout, R.layout.view_banner_ad, layoutParams);
            View bannerView = ad.getAdView();
            bannerView.setTag(pendingPriority);
            anchorListBelow(bannerView.getId());
            return true;
        } else if (pendingAd instanceof AdmobNativeAd) {
            AdmobNativeAd ad = (AdmobNativeAd) pendingAd;
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            try {
                ad.show(rootLayout, R.layout.view_native_ad, layoutParams);
                View nativeAdView = ad.getAdView();
                nativeAdView.setTag(pendingPriority);
                anchorListBelow(nativeAdView.getId());
                return true;
            } catch (Throwable e) {
                Crashlytics.logException(e);
                removeAdViews();
                return false;
            }
        }
        return false;
    }

    /**
     * Replaces the list's layout params with a height of 0, so ConstraintLayout stretches the list
     * from the parent top down to the ad's top edge. The old constraints are dropped, not merged.
     * Example: with a 50 dp banner at the bottom of a 600 dp page, the list gets 550 dp.
     */
    private void anchorListBelow(int anchorId) {
        ConstraintLayout rootLayout = findViewById(R.id.server_root);
        if (rootLayout == null) {
            return;
        }

        ListView listView = rootLayout.findViewById(R.id.server_list);
        if (listView == null) {
            return;
        }

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                0);
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToTop = anchorId;
        listView.setLayoutParams(params);
    }

    /**
     * Releases the banners first, then removes every known ad container from the FREE page. The
     * list goes back to full size only if at least one container was actually removed.
     */
    private void removeAdViews() {
        if (bannerAgent != null) {
            bannerAgent.releaseBanners();

            ConstraintLayout rootLayout = findViewById(R.id.server_root);
            if (rootLayout == null) {
                return;
            }
            boolean adRemoved = false;
            View adView = rootLayout.findViewById(R.id.ad_native_container);
            if (adView != null) {
                rootLayout.removeView(adView);
                adRemoved = true;
            }

            adView = rootLayout.findViewById(R.id.admob_banner_frame);
            if (adView != null) {
                rootLayout.removeView(adView);
                adRemoved = true;
            }

            adView = rootLayout.findViewById(R.id.facebook_banner_container);
            if (adView != null) {
                rootLayout.removeView(adView);
                adRemoved = true;
            }

            if (adRemoved) {
                ListView listView = rootLayout.findViewById(R.id.server_list);
                if (listView != null) {
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.MATCH_PARENT);
                    listView.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public boolean isBlocked(String placement) {
        return false;
    }

    @Override
    public boolean accepts(AdBase adBase, int priority) {
        for (ServerListAdapter adapter : serverAdapters) {
            // no ad while the free server list is empty
            if (adapter.isEmpty() && adapter.getType() == ServerType.FREE) {
                return false;
            }
        }

        // When the pager is idle the ad is placed at once and not held. pendingPriority goes back
        // to -1 once nothing is held.
        if (pageScrollState == ViewPager.SCROLL_STATE_IDLE) {
            pendingAd = adBase;
            pendingPriority = priority;
            boolean result = placeAd();
            pendingAd = null;
            pendingPriority = -1;
            return result;
        } else if (pendingPriority == -1 || pendingPriority > priority) {
            // placed once the pager stops scrolling
            pendingAd = adBase;
            pendingPriority = priority;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void release() {

    }

    @Override
    public String getPlacementId() {
        return "server";
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            pageScrollState = state;
            if (pageScrollState == ViewPager.SCROLL_STATE_IDLE && pendingAd != null) {
                placeAd();
                pendingAd = null;
                pendingPriority = -1;
            }

            if (!swipeRefresh.isRefreshing()) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (swipeRefresh.isEnabled()) {
                        swipeRefresh.setEnabled(false);
                    }
                } else {
                    if (!swipeRefresh.isEnabled()) {
                        swipeRefresh.setEnabled(true);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (pagerAdapter != null) {
                pagerAdapter.trackPageSelected(position);
            }
        }
    };

    /**
     * Each page is a plain ConstraintLayout that also serves as its own key object. Because
     * getItemPosition returns POSITION_NONE, every notifyDataSetChanged destroys and rebuilds all
     * pages.
     */
    private class ServerPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private List<ServerType> types = new ArrayList<>();
        private CharSequence tabCustomTitle;
        /**
         * Overwritten by each VIP or CUSTOM page as it is built, so it reflects the last such page
         * instantiated. trackPageSelected reads it.
         */
        private boolean hasTrialButton = false;

        ServerPagerAdapter() {
            loadTypes();
        }

        /**
         * Positions outside the current type list are ignored. The server_vip_show event fires
         * only when a trial button was shown, with source vip or custom. Every selection then logs
         * a free list or vip list event.
         */
        private void trackPageSelected(int position) {
            if (position >= 0 && position < types.size()) {
                ServerType type = types.get(position);
                if (hasTrialButton) {
                    if (type == ServerType.VIP) {
                        Map<String, String> params = new HashMap<>();
                        params.put("source", "vip");
                        StatAgent.logEventWithParams(context, "server_vip_show", params);
                    } else if (type == ServerType.CUSTOM) {
                        Map<String, String> params = new HashMap<>();
                        params.put("source", "custom");
                        StatAgent.logEventWithParams(context, "server_vip_show", params);
                    }
                }

                if (type == ServerType.FREE) {
                    StatAgent.logEvent(context, "server_free_list_show");
                } else {
                    StatAgent.logEvent(context, "server_vip_list_show");
                }
            }
        }

        /**
         * The list always holds one or two entries. The first is VIP or FREE, depending on the vip
         * copy, and a VIP tab is appended when UserSession.validServers is non-empty. Example: a
         * VIP user with valid servers gets two VIP tabs, which getPageTitle names "#1 SERVERS" and
         * "#2 SERVERS".
         */
        private void loadTypes() {
            tabCustomTitle = VpnPrefs.getCustomServerTabName(context);
            types.clear();
            // the first tab connects over ipsec, the second over ov. A non-VIP user's first tab is
            // the FREE page, the one that hosts the banner.
            types.add(vip ? ServerType.VIP : ServerType.FREE);
            if ((UserSession.validServers != null && !UserSession.validServers.isEmpty())) {
                types.add(ServerType.VIP);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            loadTypes();
            // Every page is rebuilt and adds its own list adapter again.
            serverAdapters.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.refresh) {
                refreshServers();
            } else if (viewId == R.id.btn_try) {
                BillingAgent billing = BillingAgent.getInstance(ServersActivity.this);
                Object tag = v.getTag();
                if (tag instanceof ServerType) {
                    if (tag == ServerType.VIP) {
                        billing.setEntrance("server_try");
                        Map<String, String> params = new HashMap<>();
                        params.put("source", "vip");
                        StatAgent.logEventWithParams(context, "server_vip_button_click", params);
                    } else if (tag == ServerType.CUSTOM) {
                        billing.setEntrance("festival_try");
                        Map<String, String> params = new HashMap<>();
                        params.put("source", "custom");
                        StatAgent.logEventWithParams(context, "server_vip_button_click", params);
                    }
                }
                billing.purchase("sub_1_month_trial", "subs");
            }
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @SuppressWarnings("ConstantConditions")
        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ServerType type = types.get(position);
            ConstraintLayout constraintLayout = new ConstraintLayout(context);

            ListView serverList = new ListView(context);
            if (type == ServerType.FREE) {
                constraintLayout.setId(R.id.server_root);
                serverList.setId(R.id.server_list);
            }
            serverList.setDividerHeight(0);
            serverList.setVerticalScrollBarEnabled(false);
            View emptyView = getLayoutInflater().inflate(R.layout.view_empty_server, null);
            emptyView.findViewById(R.id.refresh).setOnClickListener(this);
            constraintLayout.addView(emptyView, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            constraintLayout.addView(serverList, ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            serverList.setEmptyView(emptyView);
            container.addView(constraintLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            switch (type) {
                case FREE:
                    addServerList(serverList, type, position);
                    break;

                case CUSTOM:
                case VIP:
                    if (!UserSession.isVip() && AppPrefs.isTrialAvailable(context)
                            && (iapGuide == ServerIapGuide.VIP_TAB_FIRST_WITH_TRIAL
                            || iapGuide == ServerIapGuide.VIP_TAB_SECOND_WITH_TRIAL)) {
                        View buttonView = getLayoutInflater().inflate(R.layout.view_vip_button, null);
                        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

                        View tryButton = buttonView.findViewById(R.id.btn_try);
                        tryButton.setTag(type);
                        tryButton.setOnClickListener(this);
                        constraintLayout.addView(buttonView, params);
                        hasTrialButton = true;
                    } else {
                        hasTrialButton = false;
                    }

                    addServerList(serverList, type, position);
                    break;
            }

            // Pull-to-refresh is turned on only when the list sits at its very top, meaning first
            // position 0 and the first child's top at 0. Otherwise dragging down inside a scrolled
            // list scrolls it instead of refreshing. The setting is left alone while refreshing or
            // when the list has no children.
            serverList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (view.getChildAt(0) != null && !swipeRefresh.isRefreshing()) {
                        boolean enable = (view.getFirstVisiblePosition() == 0) && (view.getChildAt(0).getTop() == 0);
                        if (swipeRefresh.isEnabled() != enable) {
                            swipeRefresh.setEnabled(enable);
                        }
                    }
                }
            });

            return constraintLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                View constraintLayout = (View) object;
                if (container.indexOfChild(constraintLayout) != -1) {
                    container.removeView(constraintLayout);
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ServerType type = types.get(position);
            switch (type) {
                case FREE:
                    return getString(R.string.free);

                case VIP:
                    getString(R.string.vip);
                    return position != 0 ? "#2 SERVERS" : "#1 SERVERS";
                case CUSTOM:
                    return tabCustomTitle;
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View v, Object object) {
            return v == object;
        }
    }

    private class StepReceiver extends BroadcastReceiver {
        /**
         * Steps arrive as a serializable "step" extra. A user info refresh removes ads for a VIP
         * user. If VIP status changed, it also switches the agent's server type, updates the vip
         * copy before the rebuild so loadTypes sees it, and starts a new refresh. Any other step
         * that ends the refresh hides the spinner. It then rebuilds the tabs if the custom tab
         * appeared or disappeared, or else refreshes each list and clears the ads when the FREE
         * list is empty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_REFRESH_USER_INFO) {
                boolean currentVip = UserSession.isVip();
                if (currentVip) {
                    removeAdViews();
                }
                // Losing VIP moves the agent to FREE servers; gaining it moves the agent to
                // UNIFIED.
                if (vip != currentVip) {
                    if (vip) {
                        vpnAgent.setServerType(ServerType.FREE);
                    } else {
                        vpnAgent.setServerType(ServerType.UNIFIED);
                    }
                    vip = currentVip;
                    pagerAdapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(true);
                    vpnAgent.refreshConnectionState(true);
                }
            } else if (shouldStopRefresh(step)) {
                swipeRefresh.setRefreshing(false);
                boolean customTabChanged = false;
                // This local shadows the field. The field is updated only after the rebuild, and
                // only when the tab name's presence changed.
                boolean hasCustomTab = !TextUtils.isEmpty(VpnPrefs.getCustomServerTabName(ServersActivity.this.context));
                if (ServersActivity.this.hasCustomTab != hasCustomTab) {
                    customTabChanged = true;
                    if (getResources().getBoolean(R.bool.preferTabFixed)) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    } else {
                        if (hasCustomTab) {
                            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                        } else {
                            tabLayout.setTabMode(TabLayout.MODE_FIXED);
                        }
                    }
                }

                if (customTabChanged) {
                    pagerAdapter.notifyDataSetChanged();
                    ServersActivity.this.hasCustomTab = hasCustomTab;
                } else {
                    for (ServerListAdapter adapter : serverAdapters) {
                        adapter.refresh();
                        if (adapter.isEmpty() && adapter.getType() == ServerType.FREE) {
                            removeAdViews();
                        }
                    }
                }
            }
        }

        /**
         * Returns false whenever the spinner is off, so stray steps never affect an idle screen.
         * STEP_FAIL_TO_AUTHORIZE always stops the spinner. STEP_FINISH stops it unless
         * pendingRefresh is set, in which case the flag is used up instead. Past
         * STEP_FILTER_SERVER_SUCCESS, only the ping outcome steps of the agent's current protocol
         * stop it: success, cancel or error for "ov", and success or error for "ipsec".
         */
        public boolean shouldStopRefresh(STEP step) {
            if (!swipeRefresh.isRefreshing()) {
                return false;
            }

            if (step == STEP.STEP_FINISH || step == STEP.STEP_FAIL_TO_AUTHORIZE) {
                if (step == STEP.STEP_FINISH) {
                    // a forced rerun follows this finish
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        return false;
                    }
                }
                return true;
            }

            if (step != null && step.mStepNum > STEP.STEP_FILTER_SERVER_SUCCESS.mStepNum) {
                if (TextUtils.equals(vpnAgent.getProtocol(), "ov")) {
                    if (step.mStepNum == STEP.STEP_PING_SERVER_SUCCESS.mStepNum
                            || step.mStepNum == STEP.STEP_PING_SERVER_CANCEL.mStepNum
                            || step.mStepNum == STEP.STEP_PING_SERVER_ERROR.mStepNum) {
                        return true;
                    }
                } else if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                    if (step.mStepNum == STEP.STEP_PING_SERVER_SUCCESS_IPSEC.mStepNum
                            || step.mStepNum == STEP.STEP_PING_SERVER_ERROR_IPSEC.mStepNum) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Bound to one page's adapter and tab position. The tab position fixes the protocol set on the
     * agent before anything else happens.
     */
    private class ServerItemClickListener implements AdapterView.OnItemClickListener {
        private ServerListAdapter adapter;
        private int tabIndex;

        ServerItemClickListener(ServerListAdapter adapter, int tabIndex) {
            this.adapter = adapter;
            this.tabIndex = tabIndex;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String protocol = tabIndex == 0 ? "ipsec" : "ov";
            VpnAgent agent = VpnAgent.getInstance(ServersActivity.this);
            agent.setProtocol(protocol);
            agent.disableDefaultProtocol();

            VpnServer server = (VpnServer) adapter.getItem(position);
            // For a non-VIP user, a VIP row only records the click under "server" or "festival"
            // and leaves the screen open.
            if (server.isVipServer && !vip) {
                if (server.serverType == ServerType.VIP) {
                    AppPrefs.recordVipClick(context, "server");
                } else if (server.serverType == ServerType.CUSTOM) {
                    AppPrefs.recordVipClick(context, "festival");
                }
                return;
            }
            // A TYPE_HEADER row picks a whole server type, not one host. The caller is told to
            // reset its current server only when the type actually changes.
            if (server.type == VpnServer.TYPE_HEADER) {
                Intent data = new Intent();
                data.putExtra("reset_current_server", vpnAgent.getAppliedServerType() != server.serverType);
                vpnAgent.setAutoSwitch(true);
                vpnAgent.setServerType(server.serverType);
                ServersActivity.this.setResult(RESULT_OK, data);
                ServersActivity.this.finish();
                return;
            }

            // A row with a negative delay shows a feedback toast and is not selected.
            if (server.delay < 0) {
                ToastHelper.showToast(ServersActivity.this, R.string.msg_server_feedback_alert);
                return;
            }

            Map<String, String> params = new HashMap<>();
            if (server.serverType == ServerType.FREE) {
                params.put("is_free", "1");
            } else {
                params.put("is_free", "0");
            }
            params.put("server_country", server.flag);
            StatAgent.logEventWithParams(context, "server_list_click", params);

            // A row with an empty host does nothing after the log. The whole block is also
            // skipped, leaving the screen open, when the VPN is running in the tapped server's
            // area with auto-switch off and, for an isNetflixServer row, the agent's custom tag
            // already equals the row's area. In that case the selection would change nothing.
            VpnServer current = vpnAgent.getCurrentServer();
            if (!TextUtils.isEmpty(server.host)) {
                if (!(vpnAgent.isVpnRunning()
                        && current != null
                        && server.isSameArea(current)
                        && !vpnAgent.isAutoSwitch()
                        && (!server.isNetflixServer() || TextUtils.equals(server.area, vpnAgent.getCustomTag())))) {
                    vpnAgent.setAutoSwitch(false);
                    Intent data = new Intent();
                    // The same-area case is reached only when auto-switch was on or the tag
                    // differed. The agent resolves the current server, and if that succeeds the
                    // result is returned instead of the tapped row, with the custom tag taken from
                    // it.
                    if (vpnAgent.isVpnRunning()
                            && current != null
                            && server.isSameArea(current)) {
                        VpnServer resolved = vpnAgent.resolveServer(current);
                        if (resolved != null) {
                            if (resolved.isNetflixServer()) {
                                vpnAgent.setCustomTag(resolved.area);
                            } else {
                                vpnAgent.setCustomTag(null);
                            }
                            data.putExtra("vpn_server", resolved);
                            ServersActivity.this.setResult(RESULT_OK, data);
                            ServersActivity.this.finish();
                            return;
                        }
                    }

                    // The custom tag carries the area for isNetflixServer rows and is cleared for
                    // every other row, before the row is returned.
                    if (server.isNetflixServer()) {
                        vpnAgent.setCustomTag(server.area);
                    } else {
                        vpnAgent.setCustomTag(null);
                    }

                    // A delay of exactly DELAY_PENDING_TO_REMOVE means the server is resolved through
                    // the agent before it is returned. Any other delay returns the row as it is.
                    data.putExtra("vpn_server", server.delay == VpnServer.DELAY_PENDING_TO_REMOVE ? vpnAgent.resolveServer(server) : server);
                    ServersActivity.this.setResult(RESULT_OK, data);
                    ServersActivity.this.finish();
                }
            }
        }
    }
}
