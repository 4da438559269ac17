/*
 * Port built from host, protocol and port number alone, leaving its key unset.
 */
package co.mellevel.lib.model;

public class DefaultPort extends Port {

    private static final long serialVersionUID = 5019942513563966977L;

    public DefaultPort(String host, String proto, int port) {
        super();
        this.host = host;
        this.proto = proto;
        this.port = port;
    }

}
