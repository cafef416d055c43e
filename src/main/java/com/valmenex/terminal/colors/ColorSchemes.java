/*
 * A fixed, ordered registry of terminal colour schemes, filled once when the class loads. Names
 * are looked up here, and unknown names fall back to "Material Dark".
 */
package com.valmenex.terminal.colors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal colour schemes by name.
 */
public final class ColorSchemes {

    /**
     * A LinkedHashMap keeps insertion order, so SCHEME_NAMES lists the schemes in the order they
     * are added below.
     */
    private static final Map<String, ColorScheme> SCHEMES = new LinkedHashMap<>();

    static {
        add(new ColorScheme("Material Dark", 0xFFECEFF1, 0xFFFFFFFF, 0xFF263238));
        add(new ColorScheme("Material Light", 0xFF37474F, 0xFF000000, 0xFFFAFAFA));
        add(new ColorScheme("White on Black", 0xFFD0D0D0, 0xFFFFFFFF, 0xFF000000));
        add(new ColorScheme("Black on White", 0xFF202020, 0xFF000000, 0xFFFFFFFF));
        add(new ColorScheme("Green on Black", 0xFF33FF66, 0xFF99FFAA, 0xFF000000));
        add(new ColorScheme("Solarized Dark", 0xFF839496, 0xFF93A1A1, 0xFF002B36));
        add(new ColorScheme("Solarized Light", 0xFF657B83, 0xFF586E75, 0xFFFDF6E3));
        add(new ColorScheme("Monokai", 0xFFF8F8F2, 0xFFFFFFFF, 0xFF272822));
    }

    /**
     * Must come after the static block, because static initializers run in text order. Placed
     * above it, this list would be empty.
     */
    public static final List<String> SCHEME_NAMES = Collections.unmodifiableList(new ArrayList<>(SCHEMES.keySet()));

    private ColorSchemes() {
    }

    /**
     * Keyed by name, so adding a second scheme with the same name replaces the first one while
     * keeping its original position.
     */
    private static void add(ColorScheme scheme) {
        SCHEMES.put(scheme.getName(), scheme);
    }

    public static String getDefaultSchemeName() {
        return "Material Dark";
    }

    /** An unknown or null name gives the default scheme. */
    public static ColorScheme getColorScheme(String name) {
        // A lookup of "Monokai" returns that scheme. A null name, or a name such as "Unknown",
        // returns "Material Dark".
        ColorScheme scheme = name == null ? null : SCHEMES.get(name);
        return scheme != null ? scheme : SCHEMES.get(getDefaultSchemeName());
    }
}
