/*
 * Five constants: first or second VIP tab, each with or without trial, plus NONE.
 */
package com.lorvevel.turkeyvpn.core;

public enum ServerIapGuide {
    VIP_TAB_FIRST_WITH_TRIAL,
    VIP_TAB_FIRST_WITHOUT_TRIAL,
    VIP_TAB_SECOND_WITH_TRIAL,
    VIP_TAB_SECOND_WITHOUT_TRIAL,
    NONE,
}
