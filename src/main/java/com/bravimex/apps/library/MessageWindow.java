/*
 * Builds and shows a one-button alert dialog, optionally with a picture loaded by the shared
 * ImageLoader and a link that the button opens.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A message window with a title, a text and one button. "0" means an option is not set.
 */
public class MessageWindow {

    /**
     * @param isDark     dark window (TV)
     * @param imageUrl   picture shown above the text, or "0"
     * @param buttonLink address the button opens, or "0" for a button that only closes
     */
    public static void showMessageAction(final Context context, boolean isDark, String imageUrl, String title, String message, String buttonText, final String buttonLink) {
        // The dark variant sets AppCompat's dialog alert theme explicitly; otherwise the context's
        // own theme applies.
        AlertDialog.Builder builder = isDark
                ? new AlertDialog.Builder(context, android.support.v7.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                : new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // An image URL of "0" means no view is set at all, leaving the plain title-and-text
        // layout.
        if (!imageUrl.contentEquals("0")) {
            ImageView image = new ImageView(context);
            // The picture loads asynchronously into the view. ImageLoader must have been
            // initialised first, as WebAppApplication.onCreate does.
            ImageLoader.getInstance().displayImage(imageUrl, image);
            builder.setView(image);
        }
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With a link of "0" the button only closes. Any other value is parsed as a URI
                // and opened before the dismiss.
                if (!buttonLink.contentEquals("0")) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buttonLink)));
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
