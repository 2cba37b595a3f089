/*
 * Read access to a slot's primary SlotValue and its AccessFlags.
 */
package app.model;

import slot.SlotValue;

public interface CacheSlot {
    SlotValue getPrimary();
    AccessFlags getSecondary();
}
