/*
 * Holds a start and an end position as longs; their order is not checked.
 */
package model;

public final class Range {
    public final long start;
    public final long end;

    public Range(final long start, final long end) {
        this.start = start;
        this.end = end;
    }
}
