/*
 * Holds the data for one row of the native list: an icon given as either a resource id or an image
 * URL, title, description and status texts with optional '#' colors, optional overflow entries and
 * a tag. The two constructors differ only in the icon source, and the unused source keeps its
 * default of 0 or null.
 */
package com.bravimex.apps.library;

import java.util.ArrayList;

public class NativeListItem {

    /**
     * 0 means no resource icon; the adapter reads this only when imageURL is null.
     */
    private int imageResourceId = 0;
    private String imageURL;
    /**
     * May be null; addOverflowItem creates the list on first use.
     */
    private ArrayList<NativeListItemOverflow> overflowItems;
    private String titleColor;
    private String statusColor;
    private String title;
    private String description;
    private String status;
    /**
     * Not read by the adapter; it travels with the item to the dialog's selection listener.
     */
    private String tag;

    public NativeListItem(int imageResourceId, String title, String titleColor, String description, String status, String statusColor, ArrayList<NativeListItemOverflow> overflowItems, String tag) {
        this.imageResourceId = imageResourceId;
        this.title = title;
        this.description = description;
        this.status = status;
        // The list is stored by reference, so later addOverflowItem calls also change the caller's
        // list.
        this.overflowItems = overflowItems;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.tag = tag;
    }

    public NativeListItem(String imageURL, String title, String titleColor, String description, String status, String statusColor, ArrayList<NativeListItemOverflow> overflowItems, String tag) {
        this.imageURL = imageURL;
        this.title = title;
        this.description = description;
        this.status = status;
        this.overflowItems = overflowItems;
        this.titleColor = titleColor;
        this.statusColor = statusColor;
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public int getImageResourceId() {
        return this.imageResourceId;
    }

    public String getImageURL() {
        return this.imageURL;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getStatus() {
        return this.status;
    }

    public ArrayList<NativeListItemOverflow> getOverflowItems() {
        return this.overflowItems;
    }

    public String getTitleColor() {
        return this.titleColor;
    }

    public String getStatusColor() {
        return this.statusColor;
    }

    public void addOverflowItem(NativeListItemOverflow overflowItem) {
        // Created lazily so that items built with a null list can still collect entries.
        if (overflowItems == null) {
            overflowItems = new ArrayList<NativeListItemOverflow>();
        }
        overflowItems.add(overflowItem);
    }
}
