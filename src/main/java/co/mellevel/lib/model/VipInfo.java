/*
 * Holds a VIP subscription record that Gson maps from snake_case JSON keys onto its fields:
 * request and expiry times, auto-renew flag, product id and a grace period flag; getters and
 * setters cover all but the grace period flag.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * VIP信息
 */
public class VipInfo {

    @SerializedName("request_time")
    private long requestTime;

    @SerializedName("expire_time")
    private long expireTime;

    /**
     * Stays false when the key is absent, since Gson builds the object through the no-argument
     * constructor.
     */
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;

    @SerializedName("product_id")
    private String productId;

    /**
     * Read only by toString, where the value 1 alone means in grace period.
     */
    @SerializedName("is_grace_period")
    private int gracePeriodFlag;

    public VipInfo() {
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getProductId() {
        return productId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "VipInfo{" +
                "expireTime=" + expireTime +
                ", autoRenewing=" + autoRenewing +
                ", productId=\'" + productId + '\'' +
                ", requestTime=" + requestTime +
                ", isGracePeriod=" + (gracePeriodFlag == 1) +
                '}';
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
