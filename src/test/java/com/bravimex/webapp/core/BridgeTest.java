/*
 * Drives WebAppActivity through its JavaScript bridge the way a page would, then checks the
 * result. Areas covered are theme colours, launch files from file, content and custom-scheme
 * intents, app-folder file operations and their confinement, saved values, splash prompts,
 * dialogs, toasts, shortcuts and app facts. Each test launches the activity, calls bridge methods,
 * idles the looper and inspects views, dialogs, preferences, broadcasts, files or the last
 * javascript: URL sent to the page. Settings come from ShadowSettings through the class's @Config.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.apps.library.ThemeSetter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

/**
 * Without this shadow the values put by setting() would not reach the app.
 */
@Config(shadows = ShadowSettings.class)
public class BridgeTest extends AppTestBase {

    private static File writeFile(File file, String content) throws Exception {
        // Creates missing parent folders first; FileWriter uses the platform default charset.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(content);
        out.close();
        return file;
    }

    /** Starts the activity that the package manager finds for an implicit intent, as another app's "Open with" does. */
    private void launchResolved(Intent intent) {
        // Asks the package manager to resolve the intent, so the manifest's intent filter is
        // checked as well as the activity's handling.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one match is required, and it must be this app's activity, before the intent is
        // launched.
        assertEquals(1, found.size());
        assertEquals(WebAppActivity.class.getName(), found.get(0).activityInfo.name);
        launch(intent);
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE, the same file the app itself reads.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    @Test
    public void themeIsAppliedBeforeTheLayoutAndRemembered() {
        // The theme is stored before launch, so a darkened status bar at startup shows the stored
        // colour is applied while the activity is created.
        prefs("prefs").edit().putString("app_theme", "#3366cc").commit();
        launch();
        assertEquals(Color.parseColor(ThemeSetter.darkenColor("#3366cc")), activity.getWindow().getStatusBarColor());

        // setTheme gives the toolbar the raw colour and white title text, and gives the status
        // bar, navigation bar and ad container the darkened colour.
        bridge().setTheme("#ff0000");
        idle();
        int dark = Color.parseColor(ThemeSetter.darkenColor("#ff0000"));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbarMain);
        assertEquals(Color.RED, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(Color.WHITE, find(toolbar, TextView.class).getCurrentTextColor());
        assertEquals(dark, activity.getWindow().getStatusBarColor());
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
        assertEquals(dark, ((ColorDrawable) activity.findViewById(R.id.ad_container).getBackground()).getColor());

        // A full teardown and relaunch with no new setTheme call; the darkened red still shows, so
        // setTheme saved the colour.
        controller.pause().stop().destroy();
        launch();
        assertEquals(dark, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void runFromServerLoadsTheServersPage() {
        // With run_from_server set, the activity loads the server page below instead of its own
        // page, and the bridge is still attached.
        setting("run_from_server", "1");
        launch();
        assertEquals("https://www.appmaker.example/webapps/app.php?app=web-app-core&android=1", page());
        assertNotNull(bridge());
    }

    @Test
    public void launchWithAFileOpensItAsTheLaunchFile() throws Exception {
        File file = writeFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt"), "hello");
        // A plain file URI; the bridge reads and writes the file in place.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        WebAppInterface bridge = bridge();
        assertTrue(bridge.doesLaunchFileExist());
        // openLaunchFile ends each line with a newline, so "hello" comes back as "hello\n", while
        // saveLaunchFile writes the text as given.
        assertEquals("hello\n", bridge.openLaunchFile());
        assertEquals("notes.txt", bridge.getLaunchFileName());
        bridge.saveLaunchFile("changed");
        assertEquals("changed", new String(Files.readAllBytes(file.toPath())));
        // After clearOutLaunchFile there is no launch file, and opening one gives "" rather than
        // failing.
        bridge.clearOutLaunchFile();
        assertFalse(bridge.doesLaunchFileExist());
        assertEquals("", bridge.openLaunchFile());
    }

    @Test
    public void launchWithAContentUriCopiesTheFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A file under files/shared is offered through the app's own FileProvider authority, as
        // another app's share would be.
        File file = writeFile(new File(app.getFilesDir(), "shared/level.txt"), "level 5");
        Uri uri = FileProvider.getUriForFile(app, app.getString(R.string.wac_file_provider), file);
        launchResolved(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain"));
        assertTrue(bridge().doesLaunchFileExist());
        assertEquals("level.txt", bridge().getLaunchFileName());
        // The content is read through the resolver, and the display name the provider reports
        // becomes the launch file name.
        assertEquals("level 5\n", bridge().openLaunchFile());
        controller.pause().stop().destroy();

        // a provider that gives no name for its file
        Uri unnamed = Uri.parse("content://com.example.files/level6");
        // The shadow resolver answers this URI with a stream only, so no display name is
        // available; the content must still be read.
        shadowOf(app.getContentResolver()).registerInputStream(unnamed, new java.io.ByteArrayInputStream("level 6".getBytes()));
        launch(new Intent(Intent.ACTION_VIEW, unnamed));
        assertEquals("level 6\n", bridge().openLaunchFile());
    }

    @Test
    public void launchWithAnotherSchemeOrAShortcutGivesTheExternalParameter() {
        // For a URI of another scheme the external parameter is the URI's path, "/level5", and no
        // launch file is set up.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("webappcore://open/level5")));
        assertEquals("/level5", bridge().getExternalParameter());
        assertFalse(bridge().doesLaunchFileExist());
        controller.pause().stop().destroy();

        // A shortcut's extra is passed through unchanged as the external parameter.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("wac_shortcut_intent", "level7"));
        assertEquals("level7", bridge().getExternalParameter());
    }

    @Test
    public void launchWithALicenceKeyIsRefused() throws Exception {
        // A file ending in .amk, given as an octet stream, is rejected with a "not valid" toast,
        // isn't kept as a launch file and doesn't make the app premium.
        File key = writeFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "premium.amk"), "KEY");
        launchResolved(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(key), "application/octet-stream"));
        assertTrue(latestToast().contains("not valid"));
        assertFalse(bridge().doesLaunchFileExist());
        assertFalse(bridge().getIsPremium());
    }

    @Test
    public void externalStorageIsUsedOnlyWhenPermitted() throws Exception {
        // With use_external_storage set, launch requests WRITE_EXTERNAL_STORAGE; the permission
        // result is then delivered by hand.
        setting("use_external_storage", "1");
        launch();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(WebAppActivity.PERMISSION_REQUEST_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        bridge().saveFile("a.txt", "x");
        // When granted, saves go to the "Web App Core" folder on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Web App Core/a.txt").exists());
        controller.pause().stop().destroy();
        // Saved preferences are cleared so the second launch doesn't reuse the first run's storage
        // choice.
        prefs("prefs").edit().clear().commit();

        launch();
        activity.onRequestPermissionsResult(WebAppActivity.PERMISSION_REQUEST_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // When denied, the same call saves into the internal files folder.
        bridge().saveFile("b.txt", "x");
        assertTrue(new File(activity.getFilesDir(), "b.txt").exists());
    }

    @Test
    public void appFolderFilesAreSavedListedOpenedAndDeleted() {
        launch();
        WebAppInterface bridge = bridge();
        // Text and byte saves both appear in getFileListing by name.
        bridge.saveFile("save1.txt", "line one");
        bridge.saveFileBytes("save2.bin", new byte[]{1, 2, 3});
        assertTrue(bridge.getFileListing().contains("save1.txt"));
        assertTrue(bridge.getFileListing().contains("save2.bin"));
        // openFile appends a newline, as openLaunchFile does, and an absent name gives "".
        assertEquals("line one\n", bridge.openFile("save1.txt"));
        bridge.deleteFile("save1.txt");
        assertFalse(bridge.getFileListing().contains("save1.txt"));
        assertEquals("", bridge.openFile("missing.txt"));
    }

    @Test
    public void namesThatLeaveTheAppFolderAreRefused() throws Exception {
        launch();
        // outside.txt sits in the parent of the files folder, reachable only by a "../" name.
        File outside = writeFile(new File(activity.getFilesDir().getParentFile(), "outside.txt"), "secret");
        WebAppInterface bridge = bridge();
        assertEquals("", bridge.openFile("../outside.txt"));
        bridge.saveFile("../outside.txt", "overwritten");
        bridge.saveFileBytes("../outside.txt", new byte[]{1});
        bridge.deleteFile("../outside.txt");
        // Open, both saves and delete with "../" all left the file unchanged, and saving a new
        // "../" name creates nothing.
        assertEquals("secret", new String(Files.readAllBytes(outside.toPath())));
        bridge.saveFile("../made.txt", "x");
        assertFalse(new File(activity.getFilesDir().getParentFile(), "made.txt").exists());
    }

    @Test
    public void savedValuesComeBack() {
        launch();
        bridge().saveVar("level", "12");
        assertEquals("12", bridge().returnVar("level"));
        // A name never saved gives null, not an empty string.
        assertNull(bridge().returnVar("never_saved"));
    }

    @Test
    public void splashShowsAndTheFirstClearRunsThePromptsOnce() throws Exception {
        // A package with the store's name is installed and a rate count is preset, so the first
        // clearSplash has prompts to show.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
        prefs("aap_prefs").edit().putInt("aap_rate_count", 4).commit();
        launch();
        // Waits until the background version check has stored aap_latest_version, so the update
        // prompt has data.
        waitFor(() -> prefs("aap_prefs").contains("aap_latest_version"));

        bridge().showSplash("Loading level...");
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("Loading level...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());

        // The first clearSplash hides the splash, shows the action bar and shows the rate, update
        // and store prompts in that order.
        bridge().clearSplash();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(3, shown.size());
        assertEquals("Rate Web App Core", title(shown.get(0)));
        assertEquals("Update Available", title(shown.get(1)));
        assertEquals("Get it on Google Play", title(shown.get(2)));

        // A second splash and clear cycle shows no new dialogs, so the prompts run once per
        // launch; a null splash text is accepted.
        bridge().showSplash(null);
        bridge().clearSplash();
        idle();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void alertsShowTheirTextAndTitle() {
        launch();
        // "<br />" in the message is shown as a line break.
        bridge().showAlert("Line one<br />Line two");
        assertEquals("Line one\nLine two", message(latestDialog()));
        bridge().showAlertWithTitle("Saved", "Notice");
        assertEquals("Saved", message(latestDialog()));
        assertEquals("Notice", title(latestDialog()));
    }

    @Test
    public void dialogAndChoiceButtonsAnswerThePage() {
        launch();
        // The positive button answers wacChoice1 and the negative answers wacChoice2; showDialog
        // and showChoice use the same callbacks.
        bridge().showDialog("Quit?", "Game", "Yes", "No");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:wacChoice1();", page());
        bridge().showChoice("Which?", "Left", "Right");
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:wacChoice2();", page());
    }

    @Test
    public void inputBoxReturnsTheTypedTextOrNull() {
        launch();
        bridge().inputBox("Your name?", "Player");
        Dialog dialog = latestDialog();
        // The typed text is trimmed and its apostrophe escaped, so "  Bob's  " reaches the page as
        // the JavaScript literal 'Bob\'s'.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("  Bob's  ");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:wacInputReturn('Bob\\'s')", page());

        // With a null default text, OK gives an empty string, not null.
        bridge().inputBox("Your name?", null);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:wacInputReturn('')", page());

        bridge().inputBox("Your name?", "");
        // Cancel always answers JavaScript null, whatever the default text.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("javascript:wacInputReturn(null)", page());
    }

    @Test
    public void toastShowsTheIconAndItsActionAnswersThePage() throws Exception {
        launch();
        bridge().showToast("Saved!", "icon.png", "undo");
        idle();
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Saved!", ((TextView) toast.findViewById(R.id.wac_custom_toast_text)).getText().toString());
        TextView action = (TextView) toast.findViewById(R.id.wac_custom_toast_action);
        // The action label is shown in upper case, "undo" becoming "UNDO".
        assertEquals("UNDO", action.getText().toString());
        ImageView icon = (ImageView) toast.findViewById(R.id.wac_custom_toast_image);
        // The icon is loaded in the background by the image loader, so the test waits for the
        // drawable before going on.
        waitFor(() -> icon.getDrawable() != null);
        action.performClick();
        idle();
        assertEquals("javascript:onToastActionPressed();", page());

        // A null icon or action hides the matching view instead of leaving it empty.
        bridge().showToast("Plain", null, null);
        idle();
        View plain = ShadowToast.getLatestToast().getView();
        assertEquals(View.GONE, plain.findViewById(R.id.wac_custom_toast_action).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.wac_custom_toast_image).getVisibility());
    }

    @Test
    public void shortcutCarriesTitleParameterAndIcon() {
        launch();
        bridge().createShortcut("Level 5", "level5", "icon.png");
        // The shortcut is installed by broadcast; index 0 is the first broadcast sent in this
        // test.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Level 5", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The target intent carries the parameter under wac_shortcut_intent, the extra that a
        // launch turns into the external parameter.
        assertEquals("level5", target.getStringExtra("wac_shortcut_intent"));
        assertNotNull((Bitmap) broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // When the icon file can't be loaded, an icon resource is sent instead of a bitmap.
        bridge().createShortcut("Home", "home", "missing.png");
        Intent fallback = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertNotNull(fallback.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    public void appFactsAnswerFromTheSettingsAndTheSystem() {
        launch();
        WebAppInterface bridge = bridge();
        // These values come from the app's settings and the system with no test settings applied.
        assertEquals("1", bridge.getPlatform());
        assertEquals("https://market.vendor.example/download.php?plat=1&app=", bridge.getFeaturePrefix());
        assertEquals("1001", bridge.getApeMarketId());
        assertEquals("Web App Core", bridge.getPackageString("app_name"));
        assertEquals("0", bridge.getWebAppId());
        assertEquals("1.0", bridge.getAppVersion());
        assertEquals("https://market.vendor.example/download.php?plat=1&app=1001", bridge.getShareUrl());
        assertTrue(bridge.getHidesMenu());
        assertEquals("en", bridge.getLanguageCode());
        assertTrue(bridge.getUsesToolbar());
        assertFalse(bridge.getAllowInlineMenu());
        assertFalse(bridge.getIsTvDevice());
        assertEquals("0", bridge.getExternalParameter());
        assertEquals("3.0", bridge.getWacVersion());
        bridge.log("hello");

        bridge.navigateExternal("https://example.org/help");
        // navigateExternal starts another activity with the URL as its data, not a page load
        // inside the web view.
        assertEquals(Uri.parse("https://example.org/help"), startedIntent().getData());

        try {
            // An unknown setting name throws Resources.NotFoundException out of the bridge method,
            // while the activity keeps running.
            bridge.getPackageString("no_such_setting");
            fail();
        } catch (Resources.NotFoundException expected) {
            // the page gets a JavaScript exception; the app runs on
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageHearsPauseAndResumeOnceItRuns() {
        launch();
        // onPause reaches the page before the app is marked running, but onResume is only sent
        // after aleartAppIsRunning.
        controller.pause();
        assertEquals("javascript:onPause()", page());
        controller.resume();
        assertEquals("javascript:onPause()", page());
        bridge().aleartAppIsRunning();
        controller.pause().resume();
        assertEquals("javascript:onResume()", page());
    }

    @Test
    public void doFinishClosesTheActivity() {
        launch();
        try {
            bridge().doFinish();
        } catch (NoSuchMethodError onlyOnTheJvm) {
            // System.runFinalizersOnExit exists on Android; on this JVM the call stops here
        }
        // doFinish marks the activity as finishing before the call that fails on the JVM.
        assertTrue(activity.isFinishing());
    }
}
