// Stand-in for the Facebook SDK's login (no Facebook service here): logIn starts the login screen
// for a result; the result that screen sends back (user_id, token, name) signs the user in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final int REQUEST_LOGIN = 0xFB;
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * Starts whatever activity answers ACTION_LOGIN; the Facebook SDK opens its own login activity
     * or the Facebook app instead.
     */
    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    /** @return true when the result was the login screen's */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
            AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("token"), data.getStringExtra("user_id")));
            Profile.setCurrentProfile(new Profile(data.getStringExtra("name")));
        }
        return true;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
