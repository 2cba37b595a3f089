/*
 * Holds a catalog's header, sections, anchor range and title in final fields, and stores the
 * section list as passed in. ContentBuilder is a separate holder with public mutable fields,
 * defaulting to no header, an empty section list, no anchor and an empty title.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public final class Catalog {
    public static final int DEFAULT_INDEX = 0;
    public final Header header;
    public final List<Section> sections;
    public final RangeHolder anchor;
    public final String title;

    public Catalog(final Header header, final List<Section> sections, final RangeHolder anchor, final String title) {
        this.header = header;
        this.sections = sections;
        this.anchor = anchor;
        this.title = title;
    }

    public static final class ContentBuilder {
        public Header header = null;
        public List<Section> sections = new ArrayList<Section>();
        public RangeHolder anchor = null;
        public String title = "";
    }
}
