package co.mellevel.lib.plugin;

/**
 * Plugin hooks around an OpenVPN session; startPlugin is passed the server's plugin URL.
 */
public interface VpnPlugin {
    /**
     * 启动插件
     */
    void startPlugin(String pluginUrl);

    /**
     * 停止插件
     */
    void stopPlugin();

    /**
     * 拦截OpenVPN配置，返回要使用的配置
     */
    String interceptOpenVpnConfig(String openVpnConfig, String remoteHost);
}
