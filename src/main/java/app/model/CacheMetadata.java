/*
 * Immutable holder of an entry's descriptive fields: name, path, MIME type, checksum, label,
 * source, URL, a ResourceInfo and a byte length. All fields are final and are set only by the
 * constructor.
 */
package app.model;

import resource.ResourceInfo;

public class CacheMetadata {
    public final String name;
    public final String path;
    public final String mimeType;
    public final String checksum;
    public final ResourceInfo resource;
    public final String label;
    public final String source;
    public final String url;
    /**
     * An int, so lengths above Integer.MAX_VALUE bytes cannot be held here.
     */
    public final int byteLength;

    public CacheMetadata(
            String name,
            String path,
            String mimeType,
            String checksum,
            ResourceInfo resource,
            String label,
            String source,
            String url,
            int byteLength
    ) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.checksum = checksum;
        this.resource = resource;
        this.label = label;
        this.source = source;
        this.url = url;
        this.byteLength = byteLength;
    }
}
