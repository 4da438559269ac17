package com.lorvevel.turkeyvpn.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.net.RemainQueryTask;
import co.mellevel.lib.net.ServerFetcher;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.VpnMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The VIP pages opened by their intents: purchases go to the billing stand-in and come back
 * unpaid; VIP status comes only from the user the remain answer stored.
 */
@RunWith(RobolectricTestRunner.class)
public class VipPagesTest {
    /** 2100-01-01 12:00 UTC: the same calendar day in every time zone. */
    private static final long EXPIRE_TIME = 4102488000000L;

    /**
     * The application context is shared with the activities, so the preferences and saved user
     * they write are read back here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearUser() {
        // Clears both the in-memory user and the saved one, so a VIP from one test cannot make
        // isVip() true in the next.
        UserSession.currentUser = null;
        // Saving an empty user overwrites the stored one; clearing currentUser alone would leave
        // it on disk.
        UserSession.saveUser(context, new UserInfo(), false);
    }

    /** A server fetch the app started may still write its own user: lets it end first. */
    private static void awaitFetchEnd() throws InterruptedException {
        // Gives up after 30 s so a fetch that never ends cannot hang the test; the test then goes
        // on with the fetch still busy.
        long end = System.currentTimeMillis() + 30000;
        while (ServerFetcher.isBusy() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** Clicks the view (XML onClick or listener) and lets the billing stand-in answer. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The purchase result is posted to the main looper; without idle() the finish and the
        // session would be checked before it arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void promotionPurchaseComesBackUnpaidAndClosesPage() {
        Intent intent = new Intent(context, VipPromotionActivity.class)
                .putExtra("promotion_id", "sub_12_months")
                .putExtra("origin_price", "59.99")
                .putExtra("promotion_price", "29.99")
                .putExtra("saved_percent", "50");
        Activity activity = Robolectric.buildActivity(VipPromotionActivity.class, intent).setup().get();
        // saved_percent "50" shows as "50% OFF", and promotion_price "29.99" gets a "$" prefix.
        assertEquals("50% OFF", text(activity, R.id.on_sale_title));
        assertEquals("$29.99", text(activity, R.id.sale_price));

        // The purchase comes back without payment, yet the page still closes and the user stays
        // non-VIP.
        click(activity, R.id.btn_action);

        assertTrue(activity.isFinishing());
        assertFalse(UserSession.isVip());
    }

    @Test
    public void promotionDeepLinkTakesTextsFromLinkAndOtherPathsCloseAtOnce() {
        Intent intent = new Intent(context, VipPromotionActivity.class)
                .putExtra("deep_link", "app://open/promotion")
                .putExtra("product_id", "sub_1_month_trial")
                .putExtra("is_trial", "TRUE")
                .putExtra("origin_price", "9.99")
                .putExtra("new_price", "4.99")
                .putExtra("saved_percent", "50")
                .putExtra("promotion_slogan", "Save#Now")
                .putExtra("start_trial", "Go");
        Activity activity = Robolectric.buildActivity(VipPromotionActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        // is_trial given as "TRUE" is enough to show the trial badge.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trial_badge).getVisibility());
        assertEquals("Go", text(activity, R.id.btn_action));
        // A '#' in promotion_slogan becomes a line break, so "Save#Now" shows on two lines.
        assertEquals("Save\nNow", text(activity, R.id.success_subscribe_text_content));
        assertEquals(context.getString(R.string.awesome_deal), text(activity, R.id.success_subscribed_text_title));

        // The same extras with a different deep link make the page finish during setup instead of
        // showing.
        intent.putExtra("deep_link", "app://open/other");
        assertTrue(Robolectric.buildActivity(VipPromotionActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void flashSalePurchaseComesBackUnpaidMarksShownAndCloses() {
        Intent intent = new Intent(context, FlashSalesActivity.class)
                .putExtra("title", "Flash sale")
                .putExtra("description", "One day only")
                .putExtra("product_id", "sub_12_months")
                .putExtra("action_text", "Get it")
                .putExtra("dismiss_text", "No thanks")
                .putExtra("announcement", "Today")
                .putExtra("entrance", "push");
        Activity activity = Robolectric.buildActivity(FlashSalesActivity.class, intent).setup().get();
        assertEquals("Get it", text(activity, R.id.action_text));

        click(activity, R.id.action_text);

        assertTrue(activity.isFinishing());
        // The flag is set only after a sale page has been shown; the missing-text test leaves it
        // unset.
        assertTrue(context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("shown_flash_sales", false));
        assertFalse(UserSession.isVip());
    }

    @Test
    public void flashSaleWithMissingTextClosesUnmarked() {
        // With no description, button texts or announcement, the page finishes during setup and
        // does not set shown_flash_sales.
        Intent intent = new Intent(context, FlashSalesActivity.class)
                .putExtra("title", "Flash sale")
                .putExtra("product_id", "sub_12_months");
        Activity activity = Robolectric.buildActivity(FlashSalesActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertFalse(context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("shown_flash_sales", false));
    }

    @Test
    public void guideTrialComesBackUnpaidAndGoesToMainScreen() {
        UserSession.currentUser = new UserInfo();
        VipGuideActivity activity = Robolectric.buildActivity(VipGuideActivity.class, new Intent(context, VipGuideActivity.class)).setup().get();

        // The handler is called directly, so its View argument is null here.
        activity.tryVipFree(null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        // After the unpaid trial the next screen is the main activity.
        assertEquals(VpnMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(UserSession.isVip());
    }

    @Test
    public void planPagePurchaseComesBackUnpaidThenApiMadeVipShowsStatus() throws Exception {
        ApiServer.start();
        // Waits after starting the API so a fetch the app began cannot replace the user set below.
        awaitFetchEnd();
        ApiServer.User apiUser = new ApiServer.User();
        apiUser.id = 4242;
        apiUser.token = "token";
        ApiServer.users.put(apiUser.id, apiUser);
        UserInfo user = new UserInfo();
        // Id and token match the API user, so the remain query is answered for this user.
        user.userId = apiUser.id;
        user.userToken = apiUser.token;
        UserSession.currentUser = user;
        Activity activity = Robolectric.buildActivity(IapGeneralActivity.class, new Intent(context, IapGeneralActivity.class)).setup().get();

        // Choosing plan B starts a purchase that comes back unpaid.
        click(activity, R.id.plan_card_b);

        assertFalse(UserSession.isVip());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plan_card_b).getVisibility());
        // While not VIP, the plans stay shown and the status block is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.active_status_layout).getVisibility());

        // The next remain query, run off the main thread as the app runs it, reports the VIP.
        ApiServer.setVip(apiUser.id, EXPIRE_TIME);
        Thread query = new Thread(new RemainQueryTask(context, user));
        query.start();
        // join() makes the query's user write finish before the checks; idle() then runs the UI
        // update it posted.
        query.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UserSession.isVip());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.active_status_layout).getVisibility());
        // Once VIP, the plan cards are hidden and the status block is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.plan_card_a).getVisibility());
        // The API stand-in reports no product and no auto-renewal.
        assertEquals("Subscription cancelled", text(activity, R.id.status_title));
        assertEquals("1 Week Pro", text(activity, R.id.plan_name));
        assertEquals("Expires on", text(activity, R.id.renew_title));
        assertEquals("Jan 01,2100", text(activity, R.id.expire_date));
    }

    @Test
    public void layoutTestPageShowsRenewingYearlyPlan() throws Exception {
        // The API is not started here, but a running fetch could still replace the user saved
        // below.
        awaitFetchEnd();
        VipInfo vipInfo = new VipInfo();
        vipInfo.setProductId("sub_12_months");
        vipInfo.setAutoRenewing(true);
        vipInfo.setExpireTime(EXPIRE_TIME);
        UserInfo user = new UserInfo();
        user.userId = 7;
        user.setVipInfo(vipInfo);
        UserSession.currentUser = user;
        // The user is both current and saved, so the page sees the VIP whichever source it reads.
        UserSession.saveUser(context, user, false);
        Intent intent = new Intent(context, IapLayoutTestActivity.class).putExtra("mode", "test_1");
        Activity activity = Robolectric.buildActivity(IapLayoutTestActivity.class, intent).setup().get();

        // Layout test_1 puts the benefits above the plans.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Content, then scroll view, then its first child: the first block inside holds
        // benefit_one.
        assertNotNull(((ViewGroup) scroll.getChildAt(0)).getChildAt(0).findViewById(R.id.benefit_one));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.active_status_layout).getVisibility());
        assertEquals("Premium member", text(activity, R.id.status_title));
        // sub_12_months shows as "1 Year Pro"; auto-renewing gives "Premium member" and "Renews
        // on".
        assertEquals("1 Year Pro", text(activity, R.id.plan_name));
        assertEquals("Renews on", text(activity, R.id.renew_title));
        assertEquals("Jan 01,2100", text(activity, R.id.expire_date));
    }
}
