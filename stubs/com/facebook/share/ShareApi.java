// Stand-in for the Facebook SDK's sharing (no Facebook service here): keeps each post so a test
// can read it.
package com.facebook.share;

import android.graphics.Bitmap;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

public class ShareApi {
    private static final List<Object> posts = new ArrayList<Object>();

    public static boolean share(String text) {
        return post(text);
    }

    public static boolean share(Bitmap picture) {
        return post(picture);
    }

    private static boolean post(Object content) {
        if (AccessToken.getCurrentAccessToken() == null) return false;
        posts.add(content);
        return true;
    }

    public static List<Object> getPosts() {
        return posts;
    }
}
