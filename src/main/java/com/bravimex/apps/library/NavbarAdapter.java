package com.bravimex.apps.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Navigation rows with tinted icons. The TV and forced-foreground flags decide between light and
 * dark tints.
 */
public class NavbarAdapter extends BaseAdapter {

    private ArrayList<NavbarItem> items;
    private Context context;

    private boolean isTvDevice = false;
    private boolean forceDarkForeground = false;
    private boolean forceLightForeground = false;

    /**
     * With a null context nothing is stored, so items and all flags keep their defaults.
     */
    public NavbarAdapter(Context context, ArrayList<NavbarItem> items, boolean isTvDevice, boolean forceDarkForeground, boolean forceLightForeground){
        if (context != null) {
            this.isTvDevice = isTvDevice;
            this.context = context;
            this.items = items;
            this.forceDarkForeground = forceDarkForeground;
            this.forceLightForeground = forceLightForeground;
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NavbarItem nbi = this.items.get(position);

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View rootView = inflater.inflate(R.layout.navbar_item, null);

        // If item is not marked as divider, hide the divider.
        if (nbi.getIsDivider() == false) {
            ((LinearLayout)rootView.findViewById(R.id.navbar_divider)).setVisibility(View.GONE);
        }

        ((TextView)rootView.findViewById(R.id.navbar_item_text)).setText(nbi.getText());
        ImageView iv = (ImageView)rootView.findViewById(R.id.navbar_icon);
        // getDrawable supplies a drawable resource id, not a Drawable.
        iv.setImageResource(nbi.getDrawable());

        // Ensure all drawable icons are properly coloured, unless the developer has indicated to keep the colors.
        if (nbi.getColor() == null || nbi.getColor().contentEquals("keep") == false) {
            // If an item color has been set, apply it (white is only applied on a TV device).
            if (nbi.getColor() != null && nbi.getColor().length() == 7 && nbi.getColor().startsWith("#") && (isTvDevice == true || nbi.getColor().contentEquals("#ffffff") == false)) {
                // 255 is fully opaque. Exactly "#rrggbb" is accepted, and the lowercase "#ffffff"
                // check is case-sensitive, so "#FFFFFF" is applied on any device.
                iv.setImageAlpha(255);
                iv.setColorFilter(Color.parseColor(nbi.getColor()));
            } else {
                // No usable item color; pick a foreground that suits the device and the forced foreground settings.
                if (forceLightForeground == true || (isTvDevice == true && forceDarkForeground == false)) {
                    // Set the foreground to be light (in contrast with the background for readability).
                    iv.setImageAlpha(182);
                    // 182/255 is about 71% opacity for the white tint.
                    iv.setColorFilter(Color.parseColor("#ffffff"));
                } else {
                    // 138/255 is about 54% opacity for the black tint.
                    iv.setImageAlpha(138);
                    iv.setColorFilter(Color.parseColor("#000000"));
                }
            }
        }

        // Ensure all text labels are properly coloured.
        if (forceLightForeground == true || (isTvDevice == true && forceDarkForeground == false)) {
            ((TextView)rootView.findViewById(R.id.navbar_item_text)).setTextColor(Color.WHITE);
        }

        return rootView;
    }

}
