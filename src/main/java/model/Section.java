/*
 * Pairs a section name with its item list, which is stored as passed in; EMPTY_COUNT is zero.
 */
package model;

import java.util.List;

public final class Section {
    public static final int EMPTY_COUNT = 0;
    public final String name;
    public final List<Item> items;

    public Section(final String name, final List<Item> items) {
        this.name = name;
        this.items = items;
    }
}
