/*
 * Opens the user's choice of mail app with the maker's fan address filled in and a subject naming
 * the app.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Lets the user write to the app's maker through their mail app.
 */
public class FanmailHelper {

    public static final String FANMAIL_ADDRESS = "fanmail@appmaker.example";

    public static void PresentFanmail(Activity activity, String appName) {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FANMAIL_ADDRESS));
        mail.putExtra(Intent.EXTRA_SUBJECT, "Fanmail for " + appName);
        activity.startActivity(Intent.createChooser(mail, "Send Fanmail"));
    }
}
