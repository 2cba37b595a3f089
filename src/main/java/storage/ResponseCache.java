package storage;

import app.agent.CachedResponse;

/**
 * A cache of responses keyed by url.
 */
public interface ResponseCache {
    boolean clearAll();

    boolean clearMemory();

    boolean containsKey(String key);

    CachedResponse get(String key);

    boolean put(String key, CachedResponse response);
}
