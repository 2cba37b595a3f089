/*
 * Combines a disk layer for stale responses with a memory layer for large fresh ones behind the
 * ResponseCache interface. get tries memory first and falls back to the disk layer's readEntry
 * with three retries, while put picks one layer by staleness and size. containsKey checks the disk
 * index map, then a snapshot of the memory LRU. The clear methods empty the layers and report
 * whether the disk step succeeded.
 */
package app.cache;

import app.agent.CachedResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import storage.DiskCacheLayer;
import storage.MemoryCacheLayer;
import storage.ResponseCache;

/**
 * The layers must be a DiskCache and a MemoryCache, because every method casts them to those types
 * directly. The memory layer may be null for clearing, for containsKey and for stale puts.
 */
public class TwoLevelCache implements ResponseCache {
    public static final Logger logger = LoggerFactory.getLogger(TwoLevelCache.class);

    public MemoryCacheLayer memoryCache;
    public DiskCacheLayer diskCache;

    public TwoLevelCache(
            DiskCacheLayer diskCache,
            MemoryCacheLayer memoryCache
    ) {
        this.diskCache = diskCache;
        this.memoryCache = memoryCache;
    }

    /**
     * Returns false if deleting the disk files fails or the disk layer has the wrong type.
     * lruIndexMap is cleared only after the files are gone, so a failed delete leaves the index in
     * place.
     */
    @Override
    public boolean clearAll() {
        MemoryCache memory;
        boolean cleared = true;
        try {
            logger.debug("Clearing the cache");

            DiskCache disk = (DiskCache) this.diskCache;
            try {
                DiskCache.deleteRecursively(disk.lruCache.getDirectory());
                disk.lruIndexMap.clear();
            } catch (IOException error) {
                logger.error("Error while clearing the disk cache", error);
                cleared = false;
            }
            // A missing memory layer is allowed, and clearing then ends after the disk step
            // alone.
            if (this.memoryCache == null)
                return cleared;
            memory = (MemoryCache) this.memoryCache;
        } catch(Exception error) {
            logger.error("Error while clearing all cache", error);
            return false;
        }
        try {
            // evictAll empties the LRU and resize reapplies the configured limit. Errors here are
            // ignored, so only the disk step decides the result.
            memory.lru.evictAll();
            memory.lru.resize(memory.maxSize);
        } catch (Exception error) {}
        return cleared;
    }

    /**
     * Returns true when there is no memory layer, and false only if the layer is not a
     * MemoryCache; eviction errors are ignored.
     */
    @Override
    public boolean clearMemory() {
        MemoryCache memory;
        try {
            if(memoryCache == null) return true;

            logger.debug("Clearing the memory cache");

            memory = (MemoryCache) this.memoryCache;
        } catch(Exception error) {
            logger.error("Error while clearing memory cache", error);
            return false;
        }
        try {
            memory.lru.evictAll();
            memory.lru.resize(memory.maxSize);
        } catch (Exception error) {}
        return true;
    }

    /**
     * snapshot copies the memory LRU, so this check is not counted as an access and does not
     * change eviction order.
     */
    @Override
    public boolean containsKey(String key) {
        if(!((DiskCache) this.diskCache).lruIndexMap.containsKey(key))
            if(this.memoryCache == null || !((MemoryCache) this.memoryCache).lru.snapshot().containsKey(key))
                return false;

        return true;
    }

    /**
     * Throws NullPointerException when no memory layer is set, before disk is consulted. A corrupt
     * memory entry is logged and treated as a miss, so the disk layer is still tried.
     */
    @Override
    public CachedResponse get(String key) {
        MemoryCache memory = (MemoryCache) this.memoryCache;
        Objects.requireNonNull(memory);
        CachedResponse res = null;

        ByteArrayInputStream bins = null;
        ObjectInputStream ois = null;
        try {
            byte[] data = memory.lru.get(key);
            if(data != null) {
                bins = new ByteArrayInputStream(data);
                ois = new ObjectInputStream(bins);
                res = (CachedResponse) ois.readObject();
                res.extracted = true;
            }
        } catch(Exception e) {
            MemoryCache.logger.error("Error getting {} from the cache", key);
        } finally {
            if(bins != null) {
                try {
                    bins.close();
                } catch (IOException e) {}
            }

            if(ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {}
            }
        }

        // Not in memory: fall back to the disk cache
        if(res == null)
            res = ((DiskCache) this.diskCache).readEntry(key, 3);

        return res;
    }

    /**
     * Example: a fresh response of 70000 bytes goes to memory, a fresh one of 1000 bytes is
     * skipped but reported as success, and any stale response goes to disk whatever its size.
     * Returns false when the chosen layer fails or a cast throws.
     */
    @Override
    public boolean put(String key, CachedResponse resp) {
        boolean res = false;
        try {
            // 64 * 1024 is 65536, so a contentLength of exactly 65536 already counts as large.
            boolean isLarge = resp.contentLength >= 64 * 1024;
            // 1 = disk, 2 = memory; small entries that are not stale are not cached
            int target;
            if(resp.stale) {
                target = 1;
            } else {
                if(!isLarge) return true;
                target = 2;
            }
            if(target == 1) {
                res = ((DiskCache) this.diskCache).writeEntry(key, resp, 3);
            } else if(target == 2) {
                logger.debug("Adding {} to memory cache", key);

                res = ((MemoryCache) this.memoryCache).put(key, resp);
            }
        } catch(Exception e) {
            logger.error("Error while writing {} to cache", key);
        }

        return res;
    }
}
