/*
 * Stages of the VPN connect flow, each with a step number and an event tag. The "vpn_N" prefix of
 * a tag matches its stage group. Numbers are assigned explicitly, so they can differ from
 * ordinal(). For example, STEP_FILTER_SERVER_FAILED has ordinal 12 but number 13.
 */
package co.mellevel.lib.net;

public enum STEP {
    /**
     * 初始化
     */
    STEP_INIT(0, "vpn_0_user_init"),

    /**
     * 1.终端登录或初始化
     */
    STEP_ACTIVATE(1, "vpn_1_active_start"),
    STEP_ACTIVATE_ERROR(2, "vpn_1_active_fail"),
    STEP_ACTIVATE_SUCCESS(3, "vpn_1_active_succ"),

    /**
     * 2. 获取服务器IP列表
     */
    STEP_GET_SERVER(4, "vpn_2_get_server_list_start"),
    /**
     * The server list can come from the API, the local cache, a bundled file or online IPs, each
     * logged as its own step.
     */
    STEP_GET_SERVER_FROM_API(5, "vpn_2_get_server_list_from_api"),//从代理服务器拉取服务器列表
    STEP_GET_SERVER_FROM_CACHE(6, "vpn_2_get_server_list_from_cache"),//从本地缓存获取服务列表
    STEP_GET_SERVER_FROM_APK(7, "vpn_2_get_server_list_from_apk"), //从应用内文件获取
    STEP_GET_SERVER_ONLINE(8, "vpn_2_get_server_list_online"),  //从在线的IP当中选取
    STEP_GET_SERVER_FAILED(9, "vpn_2_get_server_list_fail"),
    STEP_GET_SERVER_SUCCESS(10, "vpn_2_get_server_list_succ"),
    STEP_FILTER_SERVER(11, "vpn_2_filter_server"),
    STEP_FILTER_SERVER_FAILED(13, "vpn_2_filter_server_failed"),
    STEP_FILTER_SERVER_SUCCESS(14, "vpn_2_filter_server_success"),

    /**
     * 3.连接vpn服务器的时候Ping一下这些服务器
     */
    STEP_PING_SERVER(15, "vpn_3_ping_server_list_start"),    // 开始ping OpenVPN
    STEP_PING_SERVER_CANCEL(16, "vpn_3_ping_server_list_cancel"),
    STEP_PING_SERVER_ERROR(17, "vpn_3_ping_server_list_fail"),// ping OpenVPN失败
    STEP_PING_SERVER_SUCCESS(18, "vpn_3_ping_server_list_succ"),// ping OpenVPN成功
    /**
     * The IPSEC variants mirror the plain ping steps for IKEv2 servers.
     */
    STEP_PING_SERVER_IPSEC(19, "vpn_3_ping_ipsec_server_list_start"), // 开始ping IKEV2
    STEP_PING_SERVER_ERROR_IPSEC(20, "vpn_3_ping_ipsec_server_list_fail"), // ping IKEV2失败
    STEP_PING_SERVER_SUCCESS_IPSEC(21, "vpn_3_ping_ipsec_server_list_succ"), // ping IKEV2成功

    /**
     * 4.是否获取连接ip成功
     */
    STEP_FINISH(22, "vpn_4_finish"),                // 连接成功
    STEP_FAIL_TO_AUTHORIZE(23, "vpn_4_fail_to_authorize"),    // 授权失败

    /**
     * 5.上线成功后，会更新用户信息
     */
    STEP_REFRESH_USER_INFO(24, "vpn_5_refresh_user_info");

    /**
     * Explicit step number; use this, not ordinal(), when a numeric step is needed.
     */
    public final int mStepNum;
    /**
     * Event tag string for this step.
     */
    public final String mStepInfo;

    STEP(int num, String tag) {
        mStepNum = num;
        mStepInfo = tag;
    }
}
