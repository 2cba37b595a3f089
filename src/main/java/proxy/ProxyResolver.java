package proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public final class ProxyResolver {
    /**
     * The first proxy the system ProxySelector chooses for url, or Proxy.NO_PROXY on any error or
     * when it chooses none.
     */
    public static Proxy resolve(String url) {
        try {
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(url));
            if (proxies == null || proxies.isEmpty() || proxies.get(0) == null) {
                return Proxy.NO_PROXY;
            }
            return proxies.get(0);
        } catch (Exception e) {
            return Proxy.NO_PROXY;
        }
    }
}
