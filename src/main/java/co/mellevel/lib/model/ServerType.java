/*
 * Server categories, each paired with a lower-case string name held in type.
 */
package co.mellevel.lib.model;

public enum ServerType {
    FREE("free"),
    VIP("vip"),
    CUSTOM("custom"),
    UNIFIED("unified");

    public final String type;

    ServerType(String type) {
        this.type = type;
    }
}
