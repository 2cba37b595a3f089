/*
 * Immutable pair of read and write permission flags, fixed at construction.
 */
package app.model;

public class AccessFlags {
    public final boolean readable;
    public final boolean writable;

    public AccessFlags(boolean readable, boolean writable) {
        this.readable = readable;
        this.writable = writable;
    }
}
