/*
 * Builds one row view per NativeListItem, deciding for each part of the row whether to show it and
 * how to color it. getView reads the item at the position and inflates a fresh native_list_item
 * layout. It fills the icon from a resource id, a Base64 data URL or a remote URL through the
 * shared ImageLoader. It then sets title, description and status, and appends one inflated view
 * per overflow entry. The darkTheme flag, fixed at construction, picks white or black text
 * wherever the item gives no usable '#' color.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class NativeListAdapter extends BaseAdapter {

    /**
     * Stored by reference, not copied; count and rows come straight from it, and a null list makes
     * getCount throw a NullPointerException.
     */
    private ArrayList<NativeListItem> items;
    private Activity activity;
    /**
     * Chooses white (true) or black (false) as the fallback text color; a null passed to the
     * constructor throws when it is unboxed in getView as soon as a fallback is needed.
     */
    private Boolean darkTheme = false;

    public NativeListAdapter(Activity activity, ArrayList<NativeListItem> items, Boolean darkTheme) {
        this.activity = activity;
        this.items = items;
        this.darkTheme = darkTheme;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id keeps meaning the same item only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Initialise the row view.
        NativeListItem item = items.get(position);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated fresh on every call and without a parent; convertView is ignored, so no state
        // from another row can leak in and each row starts from the layout defaults.
        View rootView = inflater.inflate(R.layout.native_list_item, null);

        // Set references for each element in the row.
        ImageView itemImage = (ImageView)rootView.findViewById(R.id.nl_iv_icon);
        TextView itemTitle = (TextView)rootView.findViewById(R.id.nl_tv_title);
        TextView itemDescription = (TextView)rootView.findViewById(R.id.nl_tv_description);
        TextView itemStatus = (TextView)rootView.findViewById(R.id.nl_tv_status);
        LinearLayout overflowArea = (LinearLayout)rootView.findViewById(R.id.nl_ll_overflow);

        // Ensure all overflow items are cleared.
        overflowArea.removeAllViews();

        // If image has either resource id (for icon) or image url.
        if (item.getImageURL() == null) {
            // The URL takes precedence: the resource id is consulted only when imageURL is null,
            // and 0 means no icon, which collapses the view.
            if (item.getImageResourceId() == 0) {
                itemImage.setVisibility(View.GONE);
            } else {
                // Visibility is not set on this path, so the icon keeps whatever the layout
                // declares.
                itemImage.setImageResource(item.getImageResourceId());
            }
        } else {
            itemImage.setVisibility(View.VISIBLE);
            // Load image from URL (check for base64 first).
            if (item.getImageURL().startsWith("data")) {
                // The prefix up to the first comma ("data:image/png;base64,", or any other image
                // type) is removed. Whatever remains is treated as Base64.
                String fileData = item.getImageURL().substring(item.getImageURL().indexOf(",") + 1);
                // Turns spaces back into '+', so a payload whose '+' characters became spaces (as
                // form-style URL decoding does) still decodes; with no comma in the string,
                // indexOf gives -1 and the whole string is kept.
                fileData = fileData.replace(" ", "+");
                // Base64.decode throws on malformed input, and decodeStream returns null when the
                // bytes are not an image.
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(fileData.getBytes(), Base64.DEFAULT)));
                // A null bitmap leaves the image view empty but still visible.
                itemImage.setImageBitmap(bitmap);
            } else {
                // Any other URL is handed to the ImageLoader singleton, which loads it
                // asynchronously and must have been initialised before the first row is drawn.
                ImageLoader.getInstance().displayImage(item.getImageURL(), itemImage);
            }
        }
        // Null and empty strings are treated alike: the field collapses (GONE) rather than leaving
        // blank space.
        if (item.getTitle() == null || item.getTitle().length() == 0) {
            itemTitle.setVisibility(View.GONE);
        } else {
            itemTitle.setVisibility(View.VISIBLE);
            itemTitle.setText(item.getTitle());
            // If no color set, retrieve from theme.
            if (item.getTitleColor() == null || item.getTitleColor().startsWith("#") == false) {
                if (darkTheme) {
                    itemTitle.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    itemTitle.setTextColor(Color.parseColor("#000000"));
                }
                itemTitle.setTextColor(itemTitle.getTextColors().getDefaultColor());
            } else {
                // Any string starting with '#' goes to Color.parseColor, which throws
                // IllegalArgumentException if the rest is not a valid color, e.g. "#12".
                itemTitle.setTextColor(Color.parseColor(item.getTitleColor()));
            }
        }
        if (item.getDescription() == null || item.getDescription().length() == 0) {
            itemDescription.setVisibility(View.GONE);
        } else {
            itemDescription.setVisibility(View.VISIBLE);
            // Description has no per-item color; it always follows darkTheme.
            itemDescription.setText(item.getDescription());
            if (darkTheme) {
                itemDescription.setTextColor(Color.parseColor("#ffffff"));
            } else {
                itemDescription.setTextColor(Color.parseColor("#000000"));
            }
        }
        if (item.getStatus() == null || item.getStatus().length() == 0) {
            itemStatus.setVisibility(View.GONE);
        } else {
            itemStatus.setVisibility(View.VISIBLE);
            itemStatus.setText(item.getStatus());
            // Same rule as the title: "red" lacks '#' and falls back to the theme color, while
            // "#ff0000" is used as given.
            if (item.getStatusColor() == null || item.getStatusColor().startsWith("#") == false) {
                if (darkTheme) {
                    itemStatus.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    itemStatus.setTextColor(Color.parseColor("#000000"));
                }
            } else {
                itemStatus.setTextColor(Color.parseColor(item.getStatusColor()));
            }
        }
        // A null list adds no overflow rows, and neither does an empty one.
        if (item.getOverflowItems() != null) {
            // Iterate through the items to add each.
            for (NativeListItemOverflow overflowItem: item.getOverflowItems()) {
                View overflowV = inflater.inflate(R.layout.native_list_item_overflow, null);
                TextView overflowItemPre = (TextView)overflowV.findViewById(R.id.nlo_pre_heading);
                overflowItemPre.setText(overflowItem.getPreText());
                TextView overflowItemPost = (TextView)overflowV.findViewById(R.id.nlo_post_heading);
                overflowItemPost.setText(overflowItem.getPostText());
                // One color string drives both labels of an entry.
                if (overflowItem.getTextColor() == null || overflowItem.getTextColor().startsWith("#") == false) {
                    if (darkTheme) {
                        overflowItemPre.setTextColor(Color.parseColor("#ffffff"));
                        overflowItemPost.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        overflowItemPre.setTextColor(Color.parseColor("#000000"));
                        overflowItemPost.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    overflowItemPre.setTextColor(Color.parseColor(overflowItem.getTextColor()));
                    overflowItemPost.setTextColor(Color.parseColor(overflowItem.getTextColor()));
                }
                ImageView overflowItemIcon = (ImageView)overflowV.findViewById(R.id.nlo_icon);
                // Unlike the main image, overflow icon URLs are not checked for a data prefix and
                // go straight to ImageLoader; only null hides the icon.
                if (overflowItem.getIconUrl() == null) {
                    overflowItemIcon.setVisibility(View.GONE);
                } else {
                    overflowItemIcon.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(overflowItem.getIconUrl(), overflowItemIcon);
                }
                // Entries are appended in list order below the row's main content.
                overflowArea.addView(overflowV);
            }
        }
        return rootView;
    }
}
