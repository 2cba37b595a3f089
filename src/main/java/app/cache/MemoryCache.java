/*
 * Keeps CachedResponse objects in an Android LruCache as Java-serialized byte arrays, evicting the
 * least recently used entries once the total bytes exceed maxSize.
 */
package app.cache;

import app.agent.CachedResponse;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import storage.MemoryCacheLayer;

public class MemoryCache implements MemoryCacheLayer {
    public static final Logger logger = LoggerFactory.getLogger(MemoryCache.class);
    public LruCache<String, byte[]> lru;

    public MemoryCache(int maxSize) {
        this.maxSize = maxSize;

        lru = new LruCache<String, byte[]>(maxSize) {
            // Measures each entry by its byte length, so maxSize is a byte budget rather than an
            // entry count.
            @Override public int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
    }

    /**
     * The zero initializer runs before the constructor body, so after construction this holds the
     * constructor argument; TwoLevelCache passes it to resize after evictAll.
     */
    public int maxSize = 0;

    /**
     * Stores a serialized copy, so later changes to response do not reach the cache; returns false
     * and logs if serialization fails.
     */
    public boolean put(String key, CachedResponse response) {
        boolean res = false;
        try(
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream outStream = new ObjectOutputStream(bout);
        ) {
            outStream.writeObject(response);
            byte[] data = bout.toByteArray();
            lru.put(key, data);
            res = true;
        } catch (Exception e) {
            logger.error("Error while writing {} to cache", key);
        }
        return res;
    }
}
