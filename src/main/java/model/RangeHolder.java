/*
 * Wraps one Range reference, fixed at construction, with no null check.
 */
package model;

public final class RangeHolder {
    public final Range range;

    public RangeHolder(final Range range) {
        this.range = range;
    }
}
