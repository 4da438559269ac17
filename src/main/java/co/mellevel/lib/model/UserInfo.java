package co.mellevel.lib.model;

/**
 * The activated user, as the activate API returns it plus the VIP state from the remain query.
 * Stored as JSON in user.dat.
 */
public class UserInfo {

    public int userId;

    public String userToken;

    public String activateAt;

    /**
     * -1 when the activation reply had no activated_hours.
     */
    public int activatedHours;

    private VipInfo vipInfo;

    public UserInfo() {
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    /**
     * VIP while the VIP expiry (epoch ms) is still ahead; no VIP info or an expiry of 0 is not VIP.
     */
    public boolean isVip() {
        // Compared with the device clock, so a wrong clock changes the result.
        return vipInfo != null && vipInfo.getExpireTime() > System.currentTimeMillis();
    }
}
