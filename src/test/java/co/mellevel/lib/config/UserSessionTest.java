package co.mellevel.lib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import co.mellevel.lib.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes user.dat in the stored form and reads it back through loadUser. expire_time is epoch
     * milliseconds.
     */
    private UserInfo loadStored(long expireTime) throws Exception {
        ObjectFileStore.writeText(VpnConfigUtils.getCachePath(context, "user.dat"),
                "{\"userId\":7,\"userToken\":\"t\",\"activateAt\":\"2026-12-01\",\"activatedHours\":-1,"
                        + "\"vipInfo\":{\"request_time\":0,\"expire_time\":" + expireTime + "}}", "UTF-8");
        return UserSession.loadUser(context);
    }

    @Test
    public void storedUserIsVipOnlyBeforeItsExpiry() throws Exception {
        // An hour ahead counts as VIP, and one second past does not. UserSession.isVip follows
        // each newly loaded user.
        UserInfo user = loadStored(System.currentTimeMillis() + 3600_000L);
        assertEquals(7, user.userId);
        assertTrue(user.isVip());
        assertTrue(UserSession.isVip());

        user = loadStored(System.currentTimeMillis() - 1000L);
        assertFalse(user.isVip());
        assertFalse(UserSession.isVip());
    }
}
