/*
 * A named terminal colour scheme: a text colour, a separate colour for bold text, and a
 * background, each stored as an ARGB int.
 */
package com.valmenex.terminal.colors;

/**
 * The colours a terminal is drawn in (ARGB ints).
 */
public class ColorScheme {
    private final String name;
    private final int textColor;
    private final int boldTextColor;
    private final int backgroundColor;

    public ColorScheme(String name, int textColor, int boldTextColor, int backgroundColor) {
        this.name = name;
        this.textColor = textColor;
        this.boldTextColor = boldTextColor;
        this.backgroundColor = backgroundColor;
    }

    public String getName() {
        return name;
    }

    /**
     * Bold text takes boldTextColor; all other text takes textColor.
     */
    public int getTextColor(boolean bold) {
        return bold ? boldTextColor : textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
