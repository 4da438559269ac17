package com.billing.iap;

import co.mellevel.lib.config.UserSession;

/**
 * What SplashView asks, by reflection, to tell a VIP user from a free one.
 */
public class IAPHelper {

    /** The helper holds no state, so each call gets a new one. */
    public static IAPHelper getInstance() {
        return new IAPHelper();
    }

    /** True while the user the app holds is VIP. */
    public boolean hasAnySubscription() {
        // Nothing is kept here; each call asks UserSession afresh.
        return UserSession.isVip();
    }
}
