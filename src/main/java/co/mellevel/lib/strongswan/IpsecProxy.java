package co.mellevel.lib.strongswan;

/**
 * An IPsec engine driven by the service: it connects to the named server, or stops when the
 * server is null.
 */
public interface IpsecProxy {
    void setNextServer(String nextServer);
}
