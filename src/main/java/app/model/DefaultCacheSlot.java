/*
 * Immutable CacheSlot that returns the SlotValue and AccessFlags given to its constructor. It also
 * keeps a timestamp and an EntryOptions as public final fields.
 */
package app.model;

import slot.SlotValue;

public class DefaultCacheSlot implements CacheSlot {
    public final long timestamp;
    public final EntryOptions options;
    public final SlotValue primary;
    public final AccessFlags secondary;

    public DefaultCacheSlot(long timestamp, EntryOptions options, SlotValue primary, AccessFlags secondary, int epoch, int errorCount) {
        this.timestamp = timestamp;
        this.options = options;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public SlotValue getPrimary() { return primary; }

    @Override
    public AccessFlags getSecondary() { return secondary; }
}
