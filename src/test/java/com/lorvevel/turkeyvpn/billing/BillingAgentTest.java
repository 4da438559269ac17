package com.lorvevel.turkeyvpn.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.ServerFetcher;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A store purchase alone never grants VIP: the API's answer decides, and restore asks it again.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        // Cleared so later tests get no purchase from the store.
        BillingClient.setTestPurchase(null);
        UserSession.currentUser = null;
        UserSession.saveUser(context, new UserInfo(), false);
    }

    /** Drives the main looper until the condition holds, for at most 30 s. */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more after the deadline and returns false if the condition never held, so
        // assertTrue fails.
        return condition.call();
    }

    @Test
    public void storePurchaseIsCheckedWithApiWhichAloneGrantsVip() throws Exception {
        ApiServer.start();
        // A server fetch the app started may still write its own user: let it end first.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ServerFetcher.isBusy();
            }
        }));
        ApiServer.User apiUser = new ApiServer.User();
        apiUser.id = 4343;
        apiUser.token = "token";
        ApiServer.users.put(apiUser.id, apiUser);
        final UserInfo user = new UserInfo();
        user.userId = apiUser.id;
        user.userToken = apiUser.token;
        UserSession.currentUser = user;
        // The test's own call: the store reports a purchase.
        BillingClient.setTestPurchase(new Purchase("{}", ""));

        // The agent is built on a plain activity; no purchase page is needed.
        BillingAgent agent = BillingAgent.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        final int[] dismissed = {0};
        agent.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed[0]++;
            }
        });
        agent.purchase("sub_12_months", "subs");

        // The purchase makes the app ask the API, which has not made the user VIP.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The API's answer sets a VipInfo even for a non-VIP user, which marks the check
                // as done.
                return UserSession.currentUser.getVipInfo() != null;
            }
        }));
        // The purchase dialog was dismissed exactly once.
        assertEquals(1, dismissed[0]);
        assertFalse(UserSession.isVip());

        // VIP for one hour: 3,600,000 ms from now.
        ApiServer.setVip(apiUser.id, System.currentTimeMillis() + 3600000);
        // Restore asks the API again without a new store purchase.
        agent.restore();

        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSession.isVip();
            }
        }));
    }
}
