package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.amazon.android.webkit.AmazonWebView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the app as Android would and plays the page's part through the "Android" bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Length of the server's request log when the current test began, so received skips every line
     * logged by earlier tests. It is static, so it holds one value at a time and is reset by each
     * startServer.
     */
    private static int requestsBefore;
    /**
     * Set by launch and null before it; webView, bridge, page and startedIntent all read through
     * activity, so they need a launch first.
     */
    protected ActivityController<WebAppActivity> controller;
    protected WebAppActivity activity;

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        requestsBefore = StandInServer.requests().size();
        // the support FileProvider caches its roots statically; each test has new app folders
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it must be made accessible before the map can be cleared.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void releaseImageLoader() throws InterruptedException {
        // the app's requests still under way belong to this test
        awaitTasks();
        // Resets system properties and static state that a test may set, so each test starts from
        // defaults.
        System.clearProperty("standin.emptyBody");
        // The loader is a singleton; destroying it lets the next launch configure it again for
        // that test's app folders.
        ImageLoader.getInstance().destroy();
        // Settings put by setting() live in a static map and would otherwise reach the next test.
        ShadowSettings.values.clear();
        // Ad fill turned off and the user logged out, so a test that enabled them doesn't change
        // what the next one sees.
        com.google.android.gms.ads.MobileAds.setFill(false);
        com.amazon.device.ads.AdRegistration.setFill(false);
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    /** A private field of the app's object, e.g. the activity's billing helper. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        // getDeclaredField looks only at owner's exact class, not its superclasses.
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers fail the test without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** A setting's value for this test (the test's class runs with @Config(shadows = ShadowSettings.class)). */
    protected static void setting(String name, String value) {
        ShadowSettings.values.put(name, value);
    }

    protected WebAppActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected WebAppActivity launch(Intent intent) {
        // setup() runs the activity through create, start, resume and visible; idle() then runs
        // work those steps posted to the main looper.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected WebView webView() {
        // The web view is the first child of wvHolder; an AmazonWebView is unwrapped to its inner
        // WebView so Robolectric's WebView shadow applies.
        View view = ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
        return view instanceof AmazonWebView ? ((AmazonWebView) view).getWebView() : (WebView) view;
    }

    protected WebAppInterface bridge() {
        // Null when nothing is registered under "Android".
        return (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
    }

    /** What Java last sent to the page. */
    protected String page() {
        // Calls from Java into the page are javascript: URLs, so this returns strings such as
        // "javascript:wacChoice1();".
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Waits until the app's background tasks under way have ended (their answers are then posted). */
    protected static void awaitTasks() throws InterruptedException {
        // AsyncTask's shared executor is a ThreadPoolExecutor, which exposes the active count and
        // queue used to decide when work has ended.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // After 10 seconds the loop gives up silently rather than failing; later assertions
        // decide.
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks and the server answer). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike awaitTasks, this fails with an AssertionError once 10 seconds pass without the
        // condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check lets results posted by background work run on the main
            // looper, so the condition can become true.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog dialog) {
        // Throws if the dialog has no message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String title(Dialog dialog) {
        // Null when the dialog has no title view, for example an alert shown without a title.
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /**
     * which is a DialogInterface.BUTTON_* constant; the cast needs a support AlertDialog, and
     * idle() runs whatever the button's listener posted.
     */
    protected static void click(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** The first view of that class in the tree, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first pre-order: the root itself is checked before its children, and null is
        // returned when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next activity the app started, past the system's permission requests. */
    protected Intent startedIntent() {
        // Runtime permission prompts are recorded as started activities with this action, so they
        // are skipped; the result is null when no other activity was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of the latest toast the page asked for (showToast's own layout). */
    protected static String pageToastText() {
        // Idle first so that a toast posted by the bridge has been shown before it is read.
        idle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.wac_custom_toast_text)).getText().toString();
    }

    /** The requests the server stand-in received in this test whose line contains each of the parts. */
    protected static List<String> received(String... parts) {
        List<String> found = new ArrayList<String>();
        List<String> lines;
        try {
            lines = StandInServer.requests();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // min guards against a log shorter than the recorded count. With no parts, every line
        // logged in this test matches.
        for (String line : lines.subList(Math.min(requestsBefore, lines.size()), lines.size())) {
            boolean all = true;
            for (String part : parts) all &= line.contains(part);
            if (all) found.add(line);
        }
        return found;
    }
}
