/*
 * Holds the four strings of one extra list-row line. They are set once in the constructor and only
 * read afterwards, since there are no setters.
 */
package com.bravimex.apps.library;

/**
 * An extra line of a native list row: text before and after an optional icon, in one colour.
 */
public class NativeListItemOverflow {

    private String preText;
    private String postText;
    /**
     * The colour and icon URL are kept as given; nothing here parses or checks them.
     */
    private String textColor;
    private String iconUrl;

    public NativeListItemOverflow(String preText, String postText, String textColor, String iconUrl) {
        this.preText = preText;
        this.postText = postText;
        this.textColor = textColor;
        this.iconUrl = iconUrl;
    }

    public String getPreText() {
        return preText;
    }

    public String getPostText() {
        return postText;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
