package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.ad.provider.AdmobBannerAd;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerFetcher;

import com.google.android.gms.ads.AdView;
import com.lorvevel.turkeyvpn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServersActivityTest {

    @Before
    public void startStandIns() throws Exception {
        // The server fetch in openFetched talks to ApiServer, so it is started before each test.
        ApiServer.start();
    }

    /**
     * Also used by other test classes. Between checks the main looper is idled so posted work
     * runs, and the 50 ms sleep lets background threads move on.
     */
    static void waitFor(String what, BooleanSupplier done) {
        // 90_000_000_000 ns is 90 s.
        long end = System.nanoTime() + 90_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Opens the screen after the server lists were fetched. The first time, the screen opens on
     * empty lists, which starts the fetch at once; its spinner stops at the fetch's last step.
     */
    private static ServersActivity openFetched() {
        // UserSession is static and outlives a test. Once the lists are filled, later tests skip
        // the first open.
        if (UserSession.validServers.isEmpty()) {
            ServersActivity first = Robolectric.buildActivity(ServersActivity.class).setup().get();
            final SwipeRefreshLayout swipe = first.findViewById(R.id.server_swipe_refresh);
            // The fetch start posted during setup must run, and the spinner must be on. Otherwise
            // the wait below would end at once.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(swipe.isRefreshing());
            waitFor("the fetch", () -> !swipe.isRefreshing());
        }
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Collects the ListView children of every pager page, in page order.
     */
    private static List<ListView> lists(ServersActivity activity) {
        ViewPager pager = activity.findViewById(R.id.server_view_pager);
        List<ListView> lists = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            for (int j = 0; j < page.getChildCount(); j++) {
                if (page.getChildAt(j) instanceof ListView) {
                    lists.add((ListView) page.getChildAt(j));
                }
            }
        }
        return lists;
    }

    private static void click(ListView list, int position) {
        // The view is null, and the position doubles as the row id.
        list.performItemClick(null, position, position);
    }

    /**
     * Returns the first row with the given VIP flag and a positive delay, or -1. A delay of 0 or
     * less marks a row the tests treat as unusable.
     */
    private static int find(ListView list, boolean vip) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            VpnServer server = (VpnServer) list.getAdapter().getItem(i);
            if (server.isVipServer == vip && server.delay > 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void eachTabListsTheFetchedServers() {
        ServersActivity activity = openFetched();
        List<ListView> lists = lists(activity);
        assertEquals(2, lists.size());
        assertEquals(((ViewPager) activity.findViewById(R.id.server_view_pager)).getAdapter().getCount(), 2);
        // Tab 0 holds the IPsec list, tab 1 the OpenVPN list, as the fetch filled them.
        assertTrue(UserSession.cachedServers.size() > 0);
        assertTrue(UserSession.validServers.size() > 0);
        assertEquals(UserSession.cachedServers.size(), lists.get(0).getAdapter().getCount());
        assertEquals(UserSession.validServers.size(), lists.get(1).getAdapter().getCount());
        assertEquals(UserSession.validServers.get(0).host, ((VpnServer) lists.get(1).getAdapter().getItem(0)).host);
    }

    @Test
    public void pullToRefreshRunsTheFetchAgainAndStopsTheSpinner() {
        ServersActivity activity = openFetched();
        // A fetcher counts as busy for 10 s after it was built; the pull comes later.
        SystemClock.sleep(11_000);
        // The pull must start a new fetch, so no fetch may still be running.
        waitFor("the fetcher to settle", () -> !ServerFetcher.isBusy());
        List<VpnServer> before = UserSession.validServers;
        final SwipeRefreshLayout swipe = activity.findViewById(R.id.server_swipe_refresh);
        // The gesture is not simulated. The private listener is called instead, which
        // SwipeRefreshLayout keeps in mListener.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        assertTrue(swipe.isRefreshing());
        waitFor("the second fetch", () -> !swipe.isRefreshing());
        // The fetch puts in a new list object rather than editing the old one.
        assertNotSame(before, UserSession.validServers);
        assertEquals(UserSession.validServers.size(), lists(activity).get(1).getAdapter().getCount());
    }

    @Test
    public void vipServerTappedByFreeUserDoesNotComeBack() {
        ServersActivity activity = openFetched();
        // The test needs a free user.
        assertFalse(UserSession.isVip());
        ListView list = lists(activity).get(1);
        // A positive delay makes the row count as usable, so only its VIP flag matters.
        VpnServer vipServer = new VpnServer("Japan");
        vipServer.isVipServer = true;
        vipServer.serverType = co.mellevel.lib.model.ServerType.VIP;
        vipServer.host = "127.0.0.4";
        vipServer.delay = 100;
        int position = find(list, true);
        if (position < 0) {
            // The free user's list holds no VIP rows; one is added as a VIP fetch would.
            UserSession.validServers.add(0, vipServer);
            ((com.lorvevel.turkeyvpn.adapter.ServerListAdapter) list.getAdapter()).refresh();
            position = 0;
        }
        // Tapping it neither finishes the screen nor sets a result, so no server goes back to the
        // caller.
        click(list, position);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void unusableServerShowsTheAlertInstead() {
        ServersActivity activity = openFetched();
        ListView list = lists(activity).get(1);
        int position = find(list, false);
        VpnServer server = (VpnServer) list.getAdapter().getItem(position);
        // A delay of -1 makes the server unusable. Tapping it shows the alert toast instead of
        // returning it.
        server.delay = -1;
        click(list, position);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_server_feedback_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adOfferedDuringSwipeIsHeldOnlyWhenItBeatsTheHeldOne() {
        ServersActivity activity = openFetched();
        // pageListener is a private field of the activity.
        ViewPager.OnPageChangeListener pages = ReflectionHelpers.getField(activity, "pageListener");
        AdmobBannerAd first = new AdmobBannerAd(activity, new AdView(activity), "unit-1");
        AdmobBannerAd second = new AdmobBannerAd(activity, new AdView(activity), "unit-2");
        pages.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        // During a drag the first offer is held. A later offer wins only with a lower value: 3
        // loses to 2, and 1 wins.
        assertTrue(activity.accepts(first, 2));
        assertFalse(activity.accepts(second, 3));
        assertTrue(activity.accepts(second, 1));
        // Once the pager settles, the held ad is dropped and the next swipe holds afresh.
        pages.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        pages.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        // 5 is accepted though it is above the earlier 1, because idle cleared the held ad.
        assertTrue(activity.accepts(first, 5));
    }
}
