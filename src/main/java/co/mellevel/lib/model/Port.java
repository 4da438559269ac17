/*
 * Serializable endpoint record with public fields for address, protocol, key, plugin and measured
 * quality; setDelay turns a success rate and speed into an effective delay, and compareTo orders
 * ports by that delay with unmeasured ones last.
 */
package co.mellevel.lib.model;

import java.io.Serializable;

public abstract class Port implements Serializable, Comparable<Port> {

    private static final long serialVersionUID = 8893174799909011506L;

    public String host;
    public String obscureKey;
    public String proto;
    public int port;
    public boolean isConnect;
    public int success;// 0 - 100
    public long avgSpeed;
    public long delay = -1;
    public String plugin;

    public Port() {
        super();
    }

    public void setDelay(int success, long speed) {
        this.success = success;
        this.avgSpeed = speed;
        if (success > 0 && speed > 0) {
            // Example: success 80 and speed 100 on tcp give s = 1.2 + 0.1 = 1.3, so delay = 100 *
            // 1.69 = 169.
            double s = 1 + (100 - success) / 100.0;
            if ("tcp".equalsIgnoreCase(proto)) {
                s += 0.1;
            }
            double v = speed * s * s;
            delay = (long) v;
        } else {
            delay = -1;
        }
    }

    @Override
    public String toString() {
        return "Port [host=" + host + ", proto=" + proto + ", port=" + port
                + ", key=" + obscureKey + ", isConnect=" + isConnect
                + ", success=" + success + ", avgSpeed=" + avgSpeed
                + ", delay=" + delay + ", plugin=" + plugin + "]";
    }

    @Override
    public int compareTo(Port another) {
        long anotherDelay = another.delay;
        if (this.delay == anotherDelay) {
            return 0;
        }
        // A negative delay sorts after any measured one; two equal delays, including both -1,
        // compare as equal.
        if (this.delay < 0) {
            return 1;
        }
        if (anotherDelay < 0) {
            return -1;
        }
        return this.delay > anotherDelay ? 1 : -1;
    }

}
