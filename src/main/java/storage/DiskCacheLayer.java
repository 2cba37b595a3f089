package storage;

/**
 * Marker for the disk layer of the response cache.
 */
public interface DiskCacheLayer {
}
