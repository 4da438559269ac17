/*
 * Describes one server entry or header row with address, flag and localized country, load,
 * measured delay and its ports. Servers sort VIP first, then by a score built from delay and load;
 * getSignal maps delay to a 0 to 4 level, and isSameArea matches servers on protocol, VIP state,
 * type, flag and area.
 */
package co.mellevel.lib.model;

import android.text.TextUtils;

import co.mellevel.lib.config.VpnConfigUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Data class of servers and the corresponding ports.
 */
public class VpnServer implements Comparable<VpnServer>, Serializable {

    public static final int TYPE_SERVER = 1;
    public static final int TYPE_HEADER = 2;

    public static final int SCORE_AVERAGE_RECORD = 4;

    public static final int DELAY_PENDING_TO_REMOVE = 10_000;

    private static final long serialVersionUID = -5022069150630789289L;

    public String host = "";

    public int port = 0;

    public String country = "";

    public int load = 0;

    public boolean isVipServer;

    public String flag = "us";

    public String area = "";

    public int type = TYPE_SERVER;

    public int delay = -1;

    public int scoreRecord = 6;

    public ServerType serverType = ServerType.FREE;

    public String protocol = "ov";

    public RecommendType recommendType = RecommendType.LEVEL_0;

    /**
     * Ports in the order they were added, or sorted by Port.compareTo after setPorts.
     */
    private List<Port> totalPorts = new ArrayList<>();

    public VpnServer() {
    }

    public VpnServer(String country) {
        this();
        setCountry(country);
    }

    // Higher is better: low delay and a high load value give a higher score, as the server lists
    // also put the highest load first; 0 means no delay measured
    private int calculateScore() {
        int score = 0;
        if (delay <= 0) {
            return score;
        }

        int limitLoad = 500;
        int limitDelay = 3000;

        // Loads above 500 count as 500. Example: load 250 and delay 200 give loadPercent 0.5, a
        // raw score of 200 * 1.5 = 300 and a result of 3000 - 300 = 2700; a raw score of 3000 or
        // more gives 1, so a measured server never scores 0.
        float loadPercent = (float) (limitLoad - Math.min(limitLoad, load)) / limitLoad;

        score = (int) (delay * (1 + loadPercent * loadPercent * 2));
        return score >= limitDelay ? 1 : limitDelay - score;
    }

    public void addPort(Port port) {
        totalPorts.add(port);
    }

    public void addPorts(List<Port> ports) {
        totalPorts.addAll(ports);
    }

    public int getSignal() {
        int signal = 0;
        // A measured server on ipsec or with a single plugin port is capped at 3 whatever its
        // delay.
        if (delay > 0 && ((TextUtils.equals(protocol, "ipsec")) || hasPlugin())) {
            return 3;
        }

        // Only a negative delay gives 0; for instance 400 gives 3 and 1200 gives 1.
        if (delay < 0) {
            signal = 0;
        } else if (delay <= 300) {
            signal = 4;
        } else if (delay <= 500) {
            signal = 3;
        } else if (delay <= 1000) {
            signal = 2;
        } else {
            signal = 1;
        }
        return signal;
    }

    public List<Port> getTotalPorts() {
        return totalPorts;
    }

    public boolean hasPlugin() {
        // True only when there is exactly one port and it names a plugin.
        return totalPorts != null && totalPorts.size() == 1 && !TextUtils.isEmpty(totalPorts.get(0).plugin);
    }

    public boolean isNetflixServer() {
        return !TextUtils.isEmpty(area) && area.toLowerCase(Locale.US).contains("netflix");
    }

    public boolean isSameArea(VpnServer another) {

        if (!TextUtils.equals(protocol, another.protocol)) {
            return false;
        }

        // Netflix servers match any other Netflix server with the same VIP state, type and flag
        // whatever the area text; other servers need equal areas, with null and empty treated
        // alike.
        return isNetflixServer() ? (another != null
                && another.isVipServer == isVipServer
                && another.serverType == serverType
                && TextUtils.equals(flag, another.flag)
                && another.isNetflixServer())
                : (another != null
                && another.isVipServer == isVipServer
                && another.serverType == serverType
                && TextUtils.equals(flag, another.flag)
                && ((TextUtils.isEmpty(area) && TextUtils.isEmpty(another.area))
                || TextUtils.equals(area, another.area)));
    }

    public void removeInvalidPorts() {
        if (totalPorts == null || totalPorts.size() == 0) {
            return;
        }
        Iterator<Port> itr = totalPorts.iterator();
        while (itr.hasNext()) {
            Port port = itr.next();
            // Drops ports whose delay was never computed from a positive success rate and speed.
            if (port.delay <= 0) {
                itr.remove();
            }
        }
    }

    public void setCountry(String inflag) {
        this.flag = inflag;
        // Keeps the raw flag code and stores the country name that VpnConfigUtils.localizeCountry
        // derives from it.
        this.country = VpnConfigUtils.localizeCountry(inflag);
    }

    public void setPorts(List<Port> ports) {
        if (ports == null || ports.isEmpty()) {
            // A null or empty argument leaves a fresh empty list; otherwise a copy is taken, so
            // sorting never reorders the caller's list.
            totalPorts = new ArrayList<>();
        } else {
            totalPorts = new ArrayList<>(ports);
            Collections.sort(totalPorts);
        }
    }

    @Override
    public String toString() {
        return host + "(" + flag + ")" + ", load:" + load + ", delay:" + delay + ", score:" + calculateScore() + ", area: " + area + ", scoreRecord: " + scoreRecord;
    }

    @Override
    public int compareTo(VpnServer another) {
        // VIP servers sort before free ones; within the same VIP state a higher score comes first,
        // and all unmeasured servers tie at score 0.
        if (this.isVipServer == another.isVipServer) {
            int myScore = this.calculateScore(), hisScore = another.calculateScore();
            if (myScore > hisScore) {
                return -1;
            } else if (myScore == hisScore) {
                return 0;
            } else {
                return 1;
            }
        }

        return this.isVipServer ? -1 : 1;
    }
}
