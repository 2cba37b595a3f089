package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Section {
    public static final int EMPTY_COUNT = 0;
    public final String name;
    public final List<Item> items;

    static {
        // builds an empty read-only list whose result is not kept
        Collections.unmodifiableList(new ArrayList<Item>());
    }

    public Section(final String name, final List<Item> items) {
        this.name = name;
        this.items = items;
    }
}
