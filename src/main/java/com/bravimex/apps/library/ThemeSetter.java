/*
 * Static helpers that set a window theme, tint the action bar, and colour the status and
 * navigation bars with a darker shade of a "#rrggbb" theme colour. They also pick black or white
 * text for a background. The setTheme calls only take effect when made before the activity sets
 * its content view. Color.parseColor throws IllegalArgumentException on a malformed colour string.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

/**
 * Applies the app theme colour: the window theme (set before the layout, without a window action
 * bar, since the activity sets its own Toolbar), the action bar and the system bars.
 */
public class ThemeSetter {

    public static void setThemeFullscreenTV(Activity activity, String color) {
        activity.setTheme(R.style.WacTheme_FullscreenTV);
    }

    public static void setThemeFullscreen(Activity activity, String color) {
        activity.setTheme(R.style.WacTheme_Fullscreen);
        setNavAndStatusBar(activity, color);
    }

    public static void setThemeNoTitlebar(Activity activity, String color) {
        activity.setTheme(R.style.WacTheme);
        setNavAndStatusBar(activity, color);
    }

    public static void setActionBar(AppCompatActivity activity, String color) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        }
    }

    public static void setNavAndStatusBar(Activity activity, String color) {
        // Both bars get the same darkened shade, never the theme colour itself.
        int dark = Color.parseColor(darkenColor(color));
        Window window = activity.getWindow();
        window.setStatusBarColor(dark);
        window.setNavigationBarColor(dark);
    }

    /**
     * A darker shade of the colour, e.g. "#ff0000" gives "#cc0000".
     */
    public static String darkenColor(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        // Scales the HSV value (brightness) by 0.8 and leaves hue and saturation unchanged.
        hsv[2] *= 0.8f;
        // Masking with 0xFFFFFF drops the alpha byte, so %06x always prints six zero-padded hex
        // digits.
        return String.format("#%06x", 0xFFFFFF & Color.HSVToColor(hsv));
    }

    /**
     * True when text on this background should be dark (a light background).
     */
    public static boolean getForegroundDark(String color) {
        int c = Color.parseColor(color);
        // A weighted brightness from 0 to 1. Example: "#808080" gives 128/255 ≈ 0.50, not above
        // 0.6, so light text; white gives 1.0, so dark text.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.6;
    }

    /**
     * The readable text colour on this background.
     */
    public static String getForeground(String color) {
        return getForegroundDark(color) ? "#000000" : "#ffffff";
    }
}
