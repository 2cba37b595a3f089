/*
 * Option type stored by DefaultCacheSlot, built either from nine entry attributes or from five
 * ending in an isFolder flag.
 */
package app.model;

public class EntryOptions {
    public EntryOptions(String name, String path, String mimeType, String checksum, String resource, String label, boolean isLinked, int source, int flags) {
    }

    public EntryOptions(String name, String path, String mimeType, String checksum, boolean isFolder) {
    }
}
