/*
 * Drives the high-score, achievement, Play Games, Facebook, analytics and cloud features the way
 * the page would, through the "Android" bridge or an ApeAppsHighScores built directly. Results are
 * checked in three places: requests recorded by the base class (matched by query fragments through
 * received and has), the "aa_scores" preferences the app writes, and the dialogs, toasts,
 * TextViews and intents it shows. Later answers are polled with waitFor, clicks are followed by
 * idle(), and settings change before launch.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravimex.apps.hslib.ApeAppsHighScores;
import com.bravimex.apps.library.CloudHelper;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@Config(shadows = ShadowSettings.class)
public class ScoresTest extends AppTestBase {

    private static SharedPreferences scores() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aa_scores", 0);
    }

    /**
     * Fills the EditText of the latest dialog and presses its positive button; the idle()
     * afterwards lets the click's effects land before the caller checks preferences or requests.
     */
    private static void answerDialog(String typed) {
        Dialog dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean has(String... parts) {
        return !received(parts).isEmpty();
    }

    /**
     * Gives one "name value" string per list row, asking the adapter for each row view with no
     * recycled view, so every row is read in adapter order even if the ListView never laid it out.
     */
    private static List<String> rows(Dialog dialog, int nameId, int valueId) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        java.util.ArrayList<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(nameId)).getText() + " " + ((TextView) row.findViewById(valueId)).getText());
        }
        return rows;
    }

    @Test
    public void firstScoreAsksForANameThenScoresComeBackHighestFirst() throws Exception {
        // A new mode each run, so entries saved for the mode by earlier runs cannot mix into this
        // listing.
        String mode = "classic" + System.nanoTime();
        launch();
        bridge().submitHighScore(mode, "120");
        // Whitespace only: no name is kept, so hs_username still reads as the default and the next
        // submission asks again.
        answerDialog("   ");
        assertEquals("no name", scores().getString("hs_username", "no name"));
        bridge().submitHighScore(mode, "120");
        answerDialog("Amy");
        assertEquals("Amy", scores().getString("hs_username", null));
        // The submission shows up as an f=6 request carrying this mode, the score and the name.
        waitFor(() -> has("f=6", "m=" + mode, "s=120", "n=Amy"));
        bridge().submitHighScore(mode, "300");
        waitFor(() -> has("f=6", "m=" + mode, "s=300"));

        bridge().viewHighScores(mode);
        // Waits for a dialog that actually holds a ListView, since the earlier name dialog can
        // still be latestDialog while the listing loads.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && find(latestDialog().getWindow().getDecorView(), ListView.class) != null);
        // Highest first: 300 before 120, both under the one stored name.
        assertEquals(List.of("Amy 300", "Amy 120"), rows(latestDialog(), R.id.hs_score_name, R.id.hs_score_value));

        // an empty answer shows no listing
        Dialog listing = latestDialog();
        System.setProperty("standin.emptyBody", "/highscores/app_resource.php");
        bridge().viewHighScores(mode);
        // The second f=5 request for this mode is the one just made; draining tasks and the looper
        // afterwards lets any dialog the empty reply might open appear before the check.
        waitFor(() -> received("f=5", "m=" + mode).size() == 2);
        awaitTasks();
        idle();
        assertSame(listing, latestDialog());
    }

    @Test
    public void achievementsUnlockLocallyAndAreListed() throws Exception {
        launch();
        // Waits until startup has put the achievement entries in preferences, so the submissions
        // below find them.
        waitFor(() -> scores().contains("hs_trophy_three_games_counter"));
        bridge().submitAchievement("first_win", 0);
        idle();
        assertEquals("Achievement Unlocked:\nFirst Win", ShadowToast.getTextOfLatestToast());
        bridge().submitAchievement("three_games", 1);
        bridge().submitAchievement("three_games", 1);
        // Two steps of 1 leave three_games locked; the flag key is the id followed by "unlocked".
        assertFalse(scores().getBoolean("hs_achievement_three_gamesunlocked", false));

        bridge().viewAchievements();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        ListView list = find(latestDialog().getWindow().getDecorView(), ListView.class);
        View first = list.getAdapter().getView(0, null, list);
        // Unlocked rows add the unlock date after the description; locked rows get a "LOCKED: "
        // prefix and a progress bar at the steps so far, here 2.
        assertTrue(((TextView) first.findViewById(R.id.hs_achievement_description)).getText().toString().startsWith("Win your first game.\nUnlocked on "));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("LOCKED: Play three games.", ((TextView) second.findViewById(R.id.hs_achievement_description)).getText().toString());
        assertEquals(2, ((ProgressBar) second.findViewById(R.id.hs_achievement_progress)).getProgress());

        bridge().submitAchievement("three_games", 1);
        idle();
        assertEquals("Achievement Unlocked:\nRegular", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referenceUpdateRunsOncePerVersionAndAgainAfterAFailure() throws Exception {
        launch();
        waitFor(() -> "1.0".equals(scores().getString("hs_last_updated_version", null)));
        // Same version as recorded, so no request: g=101 is expected exactly once at the end.
        new ApeAppsHighScores(activity, "1", "1.0", "101", "0", false);
        new ApeAppsHighScores(activity, "1", "2.0", "999", "0", false);
        // After the 2.0 run the key reads "0", not "2.0", so the next construction with 2.0 asks
        // again, giving two g=999 requests in all.
        waitFor(() -> "0".equals(scores().getString("hs_last_updated_version", null)));
        new ApeAppsHighScores(activity, "1", "2.0", "999", "0", false);
        waitFor(() -> received("f=8&g=999").size() == 2);
        assertEquals(1, received("f=8&g=101").size());
    }

    @Test
    public void displaysFillTheirTextViewsAndTheNameCanChange() throws Exception {
        String mode = "daily" + System.nanoTime();
        launch();
        ApeAppsHighScores board = new ApeAppsHighScores(activity, "1", "1.0", "101", "0", false);
        board.changeUsername();
        answerDialog("Bob");
        board.submitScore(mode, "77");
        waitFor(() -> has("f=6", "m=" + mode));

        TextView top = new TextView(activity);
        TextView played = new TextView(activity);
        TextView news = new TextView(activity);
        board.dailyTopScoreDisplay(top, mode);
        board.gamesPlayedDisplay(played);
        board.fetchNewsFeed(news);
        // Each display fills its TextView later, so all three must be non-empty before any is
        // compared.
        waitFor(() -> top.getText().length() > 0 && played.getText().length() > 0 && news.getText().length() > 0);
        assertEquals("Today's Top Score: Bob - 77", top.getText().toString());
        assertTrue(played.getText().toString().matches("Global Levels Played: [1-9]\\d*"));
        assertEquals("Season two is here: new levels every week!", news.getText().toString());
        news.performClick();
        assertEquals("https://market.vendor.example/news.html", startedIntent().getDataString());

        // an empty answer keeps the greeting
        System.setProperty("standin.emptyBody", "/app_resources/title-newsfeed.php");
        TextView greeting = new TextView(activity);
        board.fetchNewsFeed(greeting);
        waitFor(() -> greeting.getText().length() > 0);
        assertEquals("Welcome!  Aim for the top and try to get a high score!", greeting.getText().toString());
    }

    @Test
    public void playGamesSignsInAndTakesScoresAndAchievements() throws Exception {
        setting("current_platform", "2");
        setting("gplay_premium_sku", "premium");
        // These lists are static and filled by earlier tests too, so they are cleared before
        // launch.
        Games.Leaderboards.submitted.clear();
        Games.Achievements.submitted.clear();
        launch();
        waitFor(() -> scores().contains("hs_trophy_first_win_gplay"));
        NavbarFragment navbar = (NavbarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navbarFragment);
        ListView buttons = (ListView) navbar.getView().findViewById(R.id.navbar_supplemental_list);
        // The first supplemental navbar item is the Play Games button; clicking it signs in and
        // sets hs_gplay_logged.
        assertEquals("gplaygames", ((NavbarItem) buttons.getAdapter().getItem(0)).getTag());
        buttons.performItemClick(null, 0, 0);
        idle();
        assertTrue(scores().getBoolean("hs_gplay_logged", false));

        bridge().submitHighScore("classic", "120");
        bridge().submitAchievement("first_win", 0);
        bridge().submitAchievement("three_games", 2);
        // Ids are mapped to their Play Games ids and a step count is kept as a +n suffix
        // (three_games with 2 gives CgkI_three_games+2), while first_win with 0 is a plain unlock.
        assertEquals(List.of("CgkI_classic:120"), Games.Leaderboards.submitted);
        assertEquals(List.of("CgkI_first_win", "CgkI_three_games+2"), Games.Achievements.submitted);
        bridge().viewHighScores("classic");
        assertEquals("CgkI_classic", startedIntent().getStringExtra("leaderboard_id"));
        bridge().viewAchievements();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", startedIntent().getAction());

        controller.pause().stop().destroy();
        launch();
        ApeAppsHighScores resumed = field(activity, "aahs");
        GoogleApiClient client = resumed.getGoogleClient();
        // After destroy and relaunch the stored sign-in is expected to connect the new client
        // without a click.
        assertTrue(client.isConnected());

        navbar = (NavbarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navbarFragment);
        buttons = (ListView) navbar.getView().findViewById(R.id.navbar_supplemental_list);
        // Signed in, the button shows colour #A4C639, and a click signs out and clears
        // hs_gplay_logged.
        assertEquals("#A4C639", ((NavbarItem) buttons.getAdapter().getItem(0)).getColor());
        buttons.performItemClick(null, 0, 0);
        assertEquals("Signed Out of Google Play", ShadowToast.getTextOfLatestToast());
        assertFalse(scores().getBoolean("hs_gplay_logged", true));
        controller.pause().stop().destroy();

        // without the scores library there is no Play Games button
        setting("ape_apps_scores_id", "0");
        launch();
        assertEquals("2", bridge().getPlatform());
    }

    @Test
    public void failedPlayGamesSignInIsShownToTheUser() {
        setting("current_platform", "2");
        launch();
        ApeAppsHighScores board = field(activity, "aahs");
        // The next connect fails with SIGN_IN_REQUIRED; the app is expected to show the generic
        // unknown_error message and stay signed out.
        GoogleApiClient.failNextConnection(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
        board.gplaySignIn();
        idle();
        assertEquals(activity.getString(R.string.unknown_error), message(latestDialog()));
        assertFalse(board.getGplaySignIn());

        activity.onActivityResult(ApeAppsHighScores.GOOGLE_PLAY_GAMES_RESPONSE, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.signin_failure), message(latestDialog()));
    }

    @Test
    public void facebookSignInReachesThePageAndSharingPostsThere() throws Exception {
        launch();
        assertFalse(bridge().getFacebookLogged());
        assertNull(bridge().getFacebookLoggedId());
        // Login starts an intent with LoginManager.ACTION_LOGIN; the test answers it with token,
        // user id and name extras, which the bridge getters then return.
        bridge().requestFacebookLogin();
        Intent login = startedIntent();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("token", "token-1").putExtra("user_id", "42").putExtra("name", "Amy"));
        assertEquals("javascript:onFacebookStatusChange(true)", page());
        assertTrue(bridge().getFacebookLogged());
        assertEquals("42", bridge().getFacebookLoggedId());
        assertEquals("token-1", bridge().getFacebookAccessToken());
        assertEquals("Amy", bridge().getFacebookLoggedName());

        ShareApi.getPosts().clear();
        bridge().nativeShare("My score: 120");
        assertEquals("My score: 120\n- Web App Core", ShareApi.getPosts().get(0));
        // Storage permission comes first; the image share arrives later as a Bitmap, the second
        // post.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge().saveScreenFromData(MediaTest.PNG, true);
        waitFor(() -> ShareApi.getPosts().size() == 2);
        assertTrue(ShareApi.getPosts().get(1) instanceof android.graphics.Bitmap);
    }

    @Test
    public void facebookStaysOffWithoutAnAppId() {
        setting("facebook_app_id", "0");
        launch();
        bridge().requestFacebookLogin();
        assertNull(startedIntent());
        assertFalse(bridge().getFacebookLogged());
    }

    @Test
    public void analyticsAndMarketStatsReportStartsEventsAndTheInstallOnce() throws Exception {
        launch();
        // A launch is expected to send five /collect hits and one logstat; two hits are
        // Installation events, and appviews go to both tracking ids.
        waitFor(() -> received("/collect").size() == 5 && has("/logstat.php"));
        assertEquals(2, received("ec=Installation", "el=Web+Market").size());
        assertTrue(has("tid=UA-00000000-1&", "t=appview", "cd=Web+App+Core+v3.0+for+Android"));
        assertTrue(has("tid=UA-00000000-2&", "t=appview"));
        assertTrue(has("/logstat.php", "a=1001&p=1&i=1&v=1.0"));

        bridge().trackEvent("Level", "Won", "Forest", true);
        // Two matching hits are expected for one trackEvent call, matching the two tracking ids.
        waitFor(() -> received("ec=Level&ea=Won&el=Forest").size() == 2);

        controller.pause().stop().destroy();
        launch();
        // The second launch adds five more hits and another logstat, but the Installation count
        // stays at 2 and logstat now carries i=0.
        waitFor(() -> received("/collect").size() == 10 && received("/logstat.php").size() == 2);
        assertEquals(2, received("ec=Installation").size());
        assertTrue(has("/logstat.php", "i=0"));
    }

    @Test
    public void cloudListingIsAskedOncePerAccountAndLeavesAPlaceholderPerFile() throws Exception {
        launch();
        File folder = new File(activity.getFilesDir(), "cloud");
        folder.mkdirs();
        Files.write(new File(folder, "notes.txt").toPath(), "mine".getBytes());
        // Listing is asked for token-1 and 42; notes.txt, already present, keeps its content,
        // while listed files missing locally appear as placeholders such as drawing.png.
        CloudHelper cloud = new CloudHelper(activity, folder, "1001", "token-1", "42");
        waitFor(() -> new File(folder, "drawing.png").exists());
        assertEquals("mine", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath())));
        // Same token and id as at construction, so no new listing; changing the id to 77 asks
        // again and brings level3.sav.
        cloud.setFacebookInfo("token-1", "42");
        cloud.setFacebookInfo("token-1", "77");
        waitFor(() -> new File(folder, "level3.sav").exists());
        // Neither cleared info nor a CloudHelper with a null token should ask for a listing.
        cloud.setFacebookInfo(null, null);
        new CloudHelper(activity, activity.getFilesDir(), "1001", null, "42");
        Thread.sleep(300);
        idle();
        // Exactly one request for token-1/42 and two GETs to the cloud host in all, one per
        // distinct account.
        assertEquals(1, received("/token-1/42/").size());
        assertEquals(2, received("GET cloud.vendor.example").size());
        assertEquals(2, received("cloud.vendor.example").size());
    }
}
