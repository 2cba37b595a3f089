package app.util;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class ProxyParser {
    /**
     * Parses "host:port", with or without a leading http:// and a trailing slash, into an HTTP
     * proxy. Null, empty or malformed input gives Proxy.NO_PROXY.
     */
    public static Proxy parse(String address) {
        if (address == null) {
            return Proxy.NO_PROXY;
        }
        String s = address.trim();
        if (s.toLowerCase().startsWith("http://")) {
            s = s.substring("http://".length());
        }
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        int colon = s.lastIndexOf(':');
        if (colon <= 0 || colon == s.length() - 1) {
            return Proxy.NO_PROXY;
        }
        String host = s.substring(0, colon);
        try {
            int port = Integer.parseInt(s.substring(colon + 1));
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        } catch (Exception e) {
            return Proxy.NO_PROXY;
        }
    }
}
