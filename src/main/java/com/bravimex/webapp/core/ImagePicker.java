/*
 * Builds one chooser that lists gallery apps plus the camera, and turns the returned Intent into a
 * Bitmap for either source.
 */
package com.bravimex.webapp.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * A chooser that offers the gallery and the camera, and the picked or taken image from its result.
 */
public class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooser = Intent.createChooser(pickIntent, "Select Image");
        // EXTRA_INITIAL_INTENTS adds the camera entry beside the apps that handle the GET_CONTENT
        // pick.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
        return chooser;
    }

    /**
     * @return the gallery's image (its content URI) or the camera's (its "data" bitmap), or null
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        // A gallery result carries a content URI, which is decoded at full size through the
        // content resolver; any failure reading it gives null.
        if (data.getData() != null) {
            try {
                InputStream in = context.getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } catch (Exception ex) {
                return null;
            }
        }
        // A camera started without an output location returns only a thumbnail bitmap under
        // "data".
        if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            return (Bitmap) data.getExtras().get("data");
        }
        return null;
    }
}
