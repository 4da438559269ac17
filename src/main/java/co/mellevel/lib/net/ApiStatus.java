/*
 * Connection states that API responses can report to the client.
 */
package co.mellevel.lib.net;

public enum ApiStatus {
    /**
     * 正常
     */
    NORMAL,
    /**
     * 警告
     */
    WARNING,

    /**
     * 禁用
     */
    BANNED
}
