/*
 * Port built with an obscure key as well as host, protocol and port number.
 */
package co.mellevel.lib.model;

public class PriorPort extends Port {

    private static final long serialVersionUID = -1624196092314246926L;

    public PriorPort(String key, String host, String proto, int port) {
        this.obscureKey = key;
        this.host = host;
        this.proto = proto;
        this.port = port;
    }

}
