package com.valmenex.terminal.transport.files.listing;

/**
 * How a folder is listed: sorted by name (Abc) or by size, with hidden (dot) files shown or not.
 */
public enum ListingOptions {
    Abc_show, Abc_hide, Size_show, Size_hide;

    public boolean isHiddenShown() {
        return this == Abc_show || this == Size_show;
    }

    public boolean isSortedBySize() {
        return this == Size_show || this == Size_hide;
    }
}
