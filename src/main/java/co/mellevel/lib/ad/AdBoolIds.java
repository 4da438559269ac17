/*
 * Holds four named int constants with no logic; the values are consecutive, starting at
 * 2130968576.
 */
package co.mellevel.lib.ad;

public final class AdBoolIds {
    public static final int abc_action_bar_embed_tabs = 2130968576;
    public static final int abc_allow_stacked_button_bar = 2130968577;
    public static final int abc_config_actionMenuItemAllCaps = 2130968578;
    public static final int ad_is_right_to_left = 2130968579;
}
