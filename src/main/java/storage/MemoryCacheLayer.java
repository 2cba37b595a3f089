package storage;

/**
 * Marker for the memory layer of the response cache.
 */
public interface MemoryCacheLayer {
}
