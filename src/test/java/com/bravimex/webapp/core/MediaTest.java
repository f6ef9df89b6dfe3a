/*
 * Robolectric tests that drive the web app's bridge for sound, MIDI, speech, vibration, shake,
 * sharing, screen saving, colour and image picking, ringtones and printing, then check the
 * platform shadows and the last script the activity sent to the page. Before each test, every
 * MediaPlayer is made to report a 1000 ms clip and is recorded in creation order. play() moves the
 * main looper's clock, so a test ends a clip by stepping past 1000 ms. Permission and activity
 * results are fed back by hand, in the order the activity asks for them. The shadows near the end
 * replace page loading, the print service and the media library in the tests that name them.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * ShadowSettings is active for every test in the class. Its static values map is filled before
 * launch() wherever a test needs a setting, as mediaPlayerOnlyClipsReuseAnIdlePlayer does.
 */
@Config(shadows = ShadowSettings.class)
public class MediaTest extends AppTestBase {
    /** A 1x1 PNG, as a page's canvas would send it. */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    /**
     * Every MediaPlayer made during the current test, in creation order, so index 0 is the first
     * player the app built. JUnit makes a fresh instance per test, so the list starts empty each
     * time.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /**
     * Runs before each test and before launch(), so both hooks are in place for the first player
     * the activity creates.
     */
    @Before
    public void playableSounds() {
        // Every data source reports a 1000 ms duration and no preparation delay. A clip started at
        // time t therefore completes at t + 1000 ms of looper time, and the 1500 ms steps below
        // are chosen to pass that point.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE sends a call made in a state the player doesn't allow down the error path a
            // device would take.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
    }

    /**
     * Advances the main looper's clock by millis and runs everything due within that window,
     * including playback completion. A 10 ms step runs the work a start posted, while 1500 ms
     * carries a 1000 ms clip past its end.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The activity's AudioManager, whose shadow records audio-focus requests and abandonments.
     */
    private AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void loopingMusicHoldsFocusPausesWithTheActivityAndStops() {
        launch();
        bridge().loopAudio("beep");
        play(10);
        MediaPlayer music = players.get(0);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        // The looping track must request audio focus when it starts.
        assertNotNull(shadowOf(audio()).getLastAudioFocusRequest());

        // Pausing the activity pauses the track; after resume, one 10 ms step is enough for it to
        // play again.
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        play(10);
        assertTrue(music.isPlaying());

        // stopLoop must both release the player, leaving it in END, and abandon the focus it took.
        bridge().stopLoop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertNotNull(shadowOf(audio()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aRingingCallStopsTheMusic() {
        launch();
        bridge().loopAudio("beep");
        play(10);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Switching the shadow phone to ringing is expected to release the music player and send
        // the page the same completion script that the MIDI end uses.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals("javascript:wacMidiPlaybackComplete();", page());
    }

    @Test
    public void soundClipsPlayAndIdlePlayersAreReused() {
        launch();
        bridge().playSoundClip("beep", 1f);
        play(10);
        assertTrue(players.get(0).isPlaying());
        // 1500 ms passes the 1000 ms clip end, so player 0 is idle before the second request for
        // the same clip.
        play(1500);
        bridge().playSoundClip("beep", 0.5f);
        play(10);
        // the second time the loaded clip plays through the sound pool
        assertEquals(1, players.size());
        assertFalse(players.get(0).isPlaying());

        // An unknown clip name must fail quietly: the activity keeps running.
        bridge().playSoundClip("missing", 1f);
        play(10);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mediaPlayerOnlyClipsReuseAnIdlePlayer() {
        // Set before launch() so the activity reads it at start. With it, the second play restarts
        // idle player 0 instead of making a new one, and the count stays at 1.
        ShadowSettings.values.put("mediaplayer_audio_only", "1");
        launch();
        bridge().playSoundClip("beep", 1f);
        play(1500);
        bridge().playSoundClip("beep", 1f);
        play(10);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void anAudioInstanceReplaysAndTellsThePageWhenItEnds() {
        launch();
        bridge().playAudio("beep");
        // 600 ms into the 1000 ms clip, the second play must restart the same player from the
        // start. That is why its position is under 100 ms and the page is still on its start URL.
        play(600);
        MediaPlayer instance = players.get(0);
        bridge().playAudio("beep");
        play(10);
        assertTrue(instance.isPlaying());
        assertTrue(instance.getCurrentPosition() < 100);
        assertEquals("file:///android_asset/html5/index.html", page());
        // 1500 ms later the restarted clip has ended, and the page hears wacSoundInstanceDone with
        // the clip's name.
        play(1500);
        assertEquals("javascript:wacSoundInstanceDone('beep');", page());

        bridge().playAudio("beep");
        play(10);
        // After a playing instance is stopped, the page's latest script is the done call for
        // 'beep'.
        bridge().stopAudio("beep");
        assertEquals("javascript:wacSoundInstanceDone('beep');", page());
    }

    @Test
    public void midiPlaysAndReportsItsEnd() {
        launch();
        bridge().playMidi("tune");
        play(10);
        MediaPlayer midi = players.get(0);
        assertTrue(midi.isPlaying());
        controller.pause();
        assertFalse(midi.isPlaying());
        controller.resume();
        assertTrue(midi.isPlaying());
        // Loading a marker first proves that the completion call checked next was sent after it,
        // not left over from earlier.
        webView().loadUrl("javascript:marker()");
        play(1500);
        assertEquals("javascript:wacMidiPlaybackComplete();", page());

        bridge().playMidi("tune");
        play(10);
        // a new tune replaces the one still playing
        bridge().playMidi("tune");
        play(10);
        // The second player the app made must be released once a new tune replaces it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        // Another marker, so the completion call checked next comes from stopMidi itself.
        webView().loadUrl("javascript:marker()");
        bridge().stopMidi();
        assertEquals("javascript:wacMidiPlaybackComplete();", page());
    }

    @Test
    public void speechVibrationAndShake() {
        // The accelerometer is added before launch() so the activity can find it when it registers
        // for sensor events.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        launch();
        bridge().doTTS("Level up");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Level up", shadowOf(tts).getLastSpokenText());

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        bridge().vibratePhone(200);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // vibratePhone(0) is expected to leave the shadow vibrator's repeat value at 0.
        bridge().vibratePhone(0);
        assertEquals(0, shadowOf(vibrator).getRepeat());
        bridge().stopVibration();
        assertFalse(shadowOf(vibrator).isVibrating());

        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The marker lets the next assertions see whether any shake callback was sent.
        webView().loadUrl("javascript:marker()");
        // Shake sensing is not turned on yet, so a reading of 30 on each axis sends nothing.
        sense(sensors, accelerometer, 30f);
        assertEquals("javascript:marker()", page());
        // After setSensorActivation(true, 3), a single reading of 31 still sends nothing. The
        // callback comes only when the next reading drops to 0, so detection spans more than one
        // event.
        bridge().setSensorActivation(true, 3);
        sense(sensors, accelerometer, 31f);
        assertEquals("javascript:marker()", page());
        sense(sensors, accelerometer, 0f);
        assertEquals("javascript:sakeEventCallback();", page());
    }

    /** The accelerometer reads the same value on each axis. */
    private static void sense(SensorManager sensors, Sensor sensor, float value) {
        // Builds one accelerometer event with a fixed timestamp of 1 and delivers it to every
        // registered listener. It then idles so that any script the listener posts reaches the
        // page before the caller asserts.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value, value, value}).setTimestamp(1).build());
        idle();
    }

    @Test
    public void sharingTextFilesAndTheClipboard() {
        launch();
        // nativeShare must start a chooser that wraps the actual send intent in EXTRA_INTENT.
        bridge().nativeShare("My score: 120");
        Intent chooser = startedIntent();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My score: 120", share.getStringExtra(Intent.EXTRA_TEXT));

        // The file is saved first so that sendFile has something to share. Its stream URI must use
        // the app's FileProvider authority, and the subject is the file name.
        bridge().saveFile("notes.txt", "hello");
        bridge().sendFile("notes.txt");
        Intent send = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("notes.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.wac_file_provider), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // A name that was never saved must produce a page alert instead of a share.
        bridge().sendFile("missing.txt");
        assertTrue(page().startsWith("javascript:showAlert(\"Unable to share this file!"));

        bridge().copyText("copied words");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void savedScreenGoesToPicturesAndIsSharedThroughTheFileProvider() throws Exception {
        launch();
        bridge().saveScreenFromData(PNG, true);
        // Saving needs the storage permission first. The grant is fed back below under request
        // code 151.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(151, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Web App Core");
        // The file and the share appear after the grant call returns, so waitFor polls until
        // exactly one file is in the folder and an activity has been started.
        waitFor(() -> folder.list() != null && folder.list().length == 1 && shadowOf(activity).peekNextStartedActivity() != null);
        // The saved file is named capture_, then digits, then .png.
        assertTrue(folder.list()[0].matches("capture_\\d+\\.png"));
        Intent share = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.wac_file_provider), uri.getAuthority());
        // The shared image goes through the FileProvider with the image/png type.
        assertEquals("image/png", share.getType());
    }

    @Test
    public void pickedColourGoesToThePage() {
        launch();
        // Worked example: #336699 opens the picker with slider 1 at 0x66 (102). Setting slider 0
        // to 0xff replaces the first pair, so selecting sends '#FF6699' and closes the picker.
        bridge().pickColor("#336699");
        ColorPicker picker = (ColorPicker) latestDialog();
        assertEquals(0x66, picker.getSlider(1).getProgress());
        picker.getSlider(0).setProgress(0xff);
        picker.getSelectButton().performClick();
        idle();
        assertEquals("javascript:colorSelected('#FF6699');", page());
        assertFalse(picker.isShowing());

        // With no colour given, the picker is expected to open on a colour that selects as
        // '#FF0000'.
        bridge().pickColor(null);
        ((ColorPicker) latestDialog()).getSelectButton().performClick();
        idle();
        assertEquals("javascript:colorSelected('#FF0000');", page());
    }

    @Test
    public void pickedImageGoesToThePageAfterTheCameraPermission() throws Exception {
        launch();
        bridge().pickImage();
        // pickImage asks for the camera permission first; the chooser starts only after the grant
        // is passed to onRequestPermissionsResult.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(WebAppActivity.PERMISSION_REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The base64 part of PNG, after the comma, is written to the app's files dir and offered
        // through the FileProvider as if the user had picked it.
        File picture = new File(activity.getFilesDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(android.util.Base64.decode(PNG.substring(PNG.indexOf(',') + 1), 0));
        out.close();
        Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), picture);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // Returning RESULT_OK with that URI must make the activity evaluate wacImageBack with the
        // image as a PNG data URL.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().startsWith("wacImageBack('data:image/png;base64,"));

        bridge().launchImagePicker();
        // A cancelled pick is expected to produce the error text instead of a page callback.
        shadowOf(activity).receiveResult(startedIntent(), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Error capturing image, please try again", pageToastText());
    }

    @Test
    public void ringtoneIsCopiedAndSetAfterThePermissions() {
        MediaLibrary media = new MediaLibrary();
        // Registered under the MediaStore authority before launch(), so the activity's media-store
        // insert and file open land in MediaLibrary, where the test can inspect them.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        launch();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts as denied. That is why, after the storage grant, the
        // activity opens the manage-write-settings screen. The mode is switched to allowed before
        // that screen's result is returned.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        bridge().setRingtone("beep");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(152, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent writeSettings = startedIntent();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(writeSettings, Activity.RESULT_OK, null);
        Dialog choice = latestDialog();
        assertEquals("Do you want to set the sound as a Ringtone or Notification?", message(choice));
        // The positive button of the choice dialog picks ringtone.
        click(choice, DialogInterface.BUTTON_POSITIVE);
        // The sound must be copied under the app's folder on external storage and registered in
        // the media library by that path with IS_RINGTONE set. The inserted URI must then become
        // the default ringtone.
        File copy = new File(Environment.getExternalStorageDirectory(), "Web App Core/beep.mp3");
        assertTrue(copy.length() > 0);
        assertEquals("Ringtone Set!", pageToastText());
        assertEquals(copy.getAbsolutePath(), media.added.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.added.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(media.uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Second round: there is no phone radio and the permission is already granted, so no
        // choice dialog is expected and the sound is set as a notification.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge().setRingtone("beep");
        idle();
        assertEquals("Notification Set!", pageToastText());

        // a sound that can't be copied is not set
        bridge().setRingtone("missing");
        idle();
        assertEquals("Web App Core was unable to save the sound.", message(latestDialog()));
    }

    /** A WebView whose pages finish loading, as on a device. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The HTML from the last loadDataWithBaseURL call. It is static so the test can read it
         * without the shadow instance, and it keeps its value from one test to the next.
         */
        static String lastHtml;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The success callbacks fire before the data reaches the base shadow, so the client's
            // page-finished handling runs inside this call.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            lastHtml = data;
        }
    }

    /** The system print service: keeps the jobs it is given. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Every print job name passed to print(), oldest first. It is static and never cleared
         * here, so tests read the last entry.
         */
        static final List<String> jobs = new ArrayList<String>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            // No PrintJob is built, so the caller gets null back.
            return null;
        }
    }

    @Test
    @Config(shadows = {ShadowSettings.class, LoadingWebView.class, PrintService.class})
    public void printingHandsTheDocumentToThePrintManager() {
        launch();
        // The document is expected to be loaded as HTML into a WebView and, once that load
        // finishes, handed to the print manager under the job name checked below.
        bridge().printDocument("<h1>Score sheet</h1>");
        idle();
        assertEquals("<h1>Score sheet</h1>", LoadingWebView.lastHtml);
        assertEquals("Web App Core Document", PrintService.jobs.get(PrintService.jobs.size() - 1));
    }

    /** The device's media library as a legacy-storage app sees it: it takes the file's path. */
    static class MediaLibrary extends ContentProvider {
        /**
         * The values from the last insert. It is null until insert runs, so openFile needs an
         * insert first.
         */
        ContentValues added;
        /**
         * The URI the last insert returned: the table URI with the segment 1 appended.
         */
        Uri uri;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri table, ContentValues values) {
            added = values;
            uri = Uri.withAppendedPath(table, "1");
            return uri;
        }

        public ParcelFileDescriptor openFile(Uri item, String mode) throws java.io.FileNotFoundException {
            // Opens, read-only, the file at the path the last insert stored under DATA, reading
            // the library by path as a legacy-storage app does.
            return ParcelFileDescriptor.open(new File(added.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // query, delete and update do nothing: no cursor and zero rows.
            return null;
        }

        public String getType(Uri u) {
            return "audio/mp3";
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
