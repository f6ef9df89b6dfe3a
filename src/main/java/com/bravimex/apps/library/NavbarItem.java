/*
 * Describes one drawer row and has no setters. The icon key is only turned into a drawable
 * resource when getDrawable is called.
 */
package com.bravimex.apps.library;

/**
 * One row of the navigation drawer: its text, icon key (see IconSetter), colour ("#rrggbb",
 * "keep", or null for the default tint) and the tag sent back when it is selected.
 */
public class NavbarItem {

    private String text;
    private String icon;
    private String color;
    private String tag;
    /**
     * Set only through the constructor.
     */
    private boolean isDivider;

    public NavbarItem(String text, String icon, String color, String tag) {
        // The four-argument form never draws a divider.
        this(text, icon, color, tag, false);
    }

    /**
     * isDivider draws a line above the row.
     */
    public NavbarItem(String text, String icon, String color, String tag, boolean isDivider) {
        this.text = text;
        this.icon = icon;
        this.color = color;
        this.tag = tag;
        this.isDivider = isDivider;
    }

    public String getText() {
        return text;
    }

    public String getTag() {
        return tag;
    }

    public String getColor() {
        return color;
    }

    public boolean getIsDivider() {
        return isDivider;
    }

    public int getDrawable() {
        // Looks the key up through IconSetter on every call, so no resource id is stored here.
        return IconSetter.GetIconResource(icon);
    }
}
