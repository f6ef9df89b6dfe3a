/*
 * Bridges the JavaScript running in the app's WebView to native Android features. Each
 * @JavascriptInterface method can be called from the page, and results go back either as return
 * values or as injected javascript: calls such as wacChoice1() made through the activity, usually
 * posted to the UI thread. The constructor starts text-to-speech, a SoundPool, a call-state
 * listener that stops music when a call rings, an accelerometer shake detector and an optional
 * rewarded video ad. The activity must forward onActivityResult, onRequestPermissionsResult and
 * the lifecycle calls so that multi-step flows (image capture, import, ringtone, screenshot) can
 * resume and players are paused and released. Those flows keep their pending data in fields
 * between steps, so each must be started by its public method before its callback arrives.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.FanmailHelper;
import com.bravimex.apps.library.FeaturedApp;
import com.bravimex.apps.library.HeliosHelper;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;
import com.bravimex.apps.library.NativeListItemOverflow;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebAppInterface implements TextToSpeech.OnInitListener
{
	/**
	 * Package-private so the inner listeners, tasks and runnables can reach the host activity;
	 * nearly every bridge call delegates to it or uses it as the Context.
	 */
	WebAppActivity activity;
	/**
	 * Kept so the dialog's button and editor-action callbacks, which run after inputBox returns,
	 * can read the typed text and hide the keyboard.
	 */
	private EditText	     inputBoxEditTextHolder;
	/**
	 * Held so the editor-action listener can dismiss the dialog when Done or Enter is pressed,
	 * since it has no dialog argument of its own.
	 */
	private AlertDialog      inputDialogHolder;
	/**
	 * Root folder for all name-based file calls; resolveAppFile rejects any name that
	 * canonicalises outside it, and it can be replaced at runtime by the folder picker result.
	 */
	private File 		     appFolder;
	/**
	 * Extension requested by importFile, remembered until completeImport runs from
	 * onActivityResult, where it names and suffixes the imported file.
	 */
	private String 			 tmpBackupPathType;
	/**
	 * File the app was launched with, or null; clearOutLaunchFile sets it to null, which makes
	 * doesLaunchFileExist false and the other launch-file calls return empty.
	 */
	private File 			 launchFile;
	private ArrayList<View>  themmableContainers;   //everything that uses app theme
	/**
	 * Most recent item from addNativeListItem, so addOverflowToLastListItem can attach overflow
	 * entries to it.
	 */
	private NativeListItem   lastNativeListItem;
	/**
	 * Built between beginNativeListDump and showNativeList; it is null until beginNativeListDump
	 * has run, so addNativeListItem needs that call first.
	 */
	private ArrayList<NativeListItem> nativeListItems;

			byte[] tmpExportBytes;
			String tmpExportContent;
	/**
	 * Import result parked here by completeImport until the page, told by notifyImportReady, pulls
	 * it with getImportContent and getImportName.
	 */
	private String tmpImportBackContent;
	private String tmpImportBackName;
			boolean isBytes = false;

	private InterstitialHelper interstitialHelper;
	private ApeAppsPromotion apeAppsPromotion;
	private BannerAdHelper bannerAdHelper;
	private PremiumHelper   premiumHelper;
	private TextToSpeech mTts;
	private SoundPool soundClipPool;
	private ArrayList<SoundClipReference> soundClipReferenceArray;
	private float 			 	streamVolumeCurrent;
	private String appTheme;
	private TelephonyManager telephonyManager;
	private SensorManager mSensorManager;
	private FeaturedApp featuredApp;
	private Vibrator vibrator;
	private MediaPlayer loopingMP;
	private MediaPlayer midiMediaPlayer;
	/**
	 * Pool of MediaPlayers per sound name for the media-player sound path; players are kept and
	 * reused after they finish, and released only in onDestroy.
	 */
	private Map<String, ArrayList<MediaPlayer>> soundEffectArray = new HashMap<String, ArrayList<MediaPlayer>>();
	/**
	 * One MediaPlayer per sound name for playAudio; unlike soundEffectArray, an entry is removed
	 * and released as soon as its sound ends or is stopped.
	 */
	private Map<String, MediaPlayer> instanceEffectArray = new HashMap<String, MediaPlayer>();
	/**
	 * Both fields are set on the UI thread in showToast and read by the nested runnable that loads
	 * the toast icon.
	 */
	private ImageView 					ivToastTmp;
	private String                      ivToastImageURL;
	/**
	 * Screenshot data waiting for the storage permission answer; onRequestPermissionsResult hands
	 * it to saveImageTask once granted.
	 */
	String tmpImageSaveData;
	private String tmpPrintContent;

	private File 		appAudioFolder;

	/**
	 * Previous accelerometer reading; each sensor event is compared with it and then overwrites
	 * it, so the shake score measures change between consecutive samples.
	 */
	private float lastShakeX = 0;
	private float lastShakeY = 0;
	private float lastShakeZ = 0;
	private int shakeSensitivity = 3;  //default acceleration value
	private boolean reportingShake = false;

	//when we close or pause, record any looping we were doing so we can come back.
	private boolean loopingPaused = false;
	/**
	 * Set by onPause only when it actually paused the midi player, so onResume restarts playback
	 * that was running and not one that had ended.
	 */
	private boolean midiPaused = false;
	/**
	 * Ringtone request state shared across the permission and settings round trips: the bare sound
	 * name for titles and the target file name, and the asset path it is copied from.
	 */
	private String pendingRingtoneRaw;
	private String pendingRingtoneFile;

	/**
	 * Stops both the looping track and the midi tune when the phone starts ringing; stopMidi also
	 * tells the page that midi playback completed.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			if (state == TelephonyManager.CALL_STATE_RINGING)
			{
				//Incoming call: stop music
				stopLoop();
				stopMidi();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	//used within this class to hold on to our internal id
	private class SoundClipReference
	{
		/**
		 * Sound name as passed from the page, without folder or extension, matched against later
		 * playSoundClip calls.
		 */
		public String soundName;
		/**
		 * Id returned by SoundPool.load for this clip, passed to SoundPool.play.
		 */
		public int soundPoolId;
	}

	/**
	 * Must be built on a thread that can create a TextToSpeech and register listeners, because all
	 * engines, services and listeners are started here. Audio always lives in an "audio" subfolder
	 * of the given folder.
	 */
	WebAppInterface(WebAppActivity act, ArrayList<View> containers, File folder, File launcingFile, InterstitialHelper iHelp, PremiumHelper pHelp,BannerAdHelper bHelp)
	{
		activity = act;
		themmableContainers = containers;
		appFolder = folder;
		interstitialHelper = iHelp;
		premiumHelper = pHelp;
		bannerAdHelper = bHelp;
		appTheme = "#000000";
		launchFile = launcingFile;

		//prep the audio folder
		appAudioFolder = new File(appFolder.getPath()+"/audio");
		if(!appAudioFolder.exists()) appAudioFolder.mkdirs();

		// The promotion object is shared application-wide, so the activity's Application must be a
		// WebAppApplication or this cast fails.
		apeAppsPromotion = ((WebAppApplication)act.getApplication()).getApeAppsPromotion();

		//start up our TTS engine
		mTts = new TextToSpeech(act, this);
		// The language is set right after construction, while onInit does nothing, so speech
		// relies on the engine accepting this setting.
		mTts.setLanguage(Locale.US);

		telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Registers for call-state changes; onDestroy unregisters with LISTEN_NONE, so every
		// constructed instance must be destroyed to stop the callbacks.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		//spin up soundpool
		AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
		audioBuilder.setUsage(AudioAttributes.USAGE_GAME);
		audioBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

		SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
		// At most 12 SoundPool clips can sound at once; beyond that, play calls may return 0,
		// which playSoundClip handles by falling back to a MediaPlayer.
		soundPoolBuilder.setMaxStreams(12);
		soundPoolBuilder.setAudioAttributes(audioBuilder.build());

		soundClipPool = soundPoolBuilder.build();

		soundClipReferenceArray = new ArrayList<SoundClipReference>();

		AudioManager audioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		mSensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		// The listener runs for the whole lifetime of this object, but it only notifies the page
		// while reportingShake is true.
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		//setup the admob rewarded video
		String admobRewarded = act.getString(R.string.admob_rewarded);
		// The ad unit resource value "0" disables rewarded video, and TV devices never load it;
		// mAd then stays null, which showRewardedVideo and onDestroy check.
		if(!admobRewarded.contentEquals("0") && !act.getIsTvDevice())
		{
			mAd = MobileAds.getRewardedVideoAdInstance(act);
			mAd.setRewardedVideoAdListener(rewardedVideoListener);
			mAd.loadAd(admobRewarded, new AdRequest.Builder().build());
		}
	}

	/**
	 * Turns accelerometer samples into a coarse shake score and calls sakeEventCallback() in the
	 * page when the score exceeds shakeSensitivity.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			float x = sensorEvent.values[0];
			float y = sensorEvent.values[1];
			float z = sensorEvent.values[2];

			// Subtracts gravity from z when its magnitude is larger than gravity, so a device
			// lying flat does not add a constant offset; for example z=10.3 becomes about 0.49.
			if(z > SensorManager.GRAVITY_EARTH)
				z -= SensorManager.GRAVITY_EARTH;

			if(z < -SensorManager.GRAVITY_EARTH)
				z += SensorManager.GRAVITY_EARTH;

			// Shake score is the total change across the three axes since the last sample.
			float rawDiff = Math.abs(lastShakeX-x) + Math.abs(lastShakeY-y) + Math.abs(lastShakeZ-z);
			rawDiff = Math.round(rawDiff);
			// Two rounding steps scale the score to tenths: a sum of 34.6 rounds to 35, then 3.5
			// rounds to 4, which passes the default sensitivity of 3, while a sum of 34.4 gives
			// 34, then 3.4 rounds to 3 and does not.
			rawDiff = Math.round(rawDiff * .1);

			lastShakeX = x;
			lastShakeY = y;
			lastShakeZ = z;

			// The last reading is updated even while shake reporting is off, so turning it on does
			// not compare against a stale sample.
			if (reportingShake)
			{
				if (rawDiff > shakeSensitivity)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							getActivity().loadUrlToWebview("javascript:sakeEventCallback();");
						}
					});
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {}
	};

	/**
	 * Must be called by the activity for every result; each request code resumes one flow started
	 * elsewhere in this class, and the checks are independent, not else-if.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//returning from the write settings screen
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Returning from the system write-settings screen opened by
			// getWriteSettingsPermission; the ringtone flow only continues if the user actually
			// granted the setting.
			if(requestCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE && Settings.System.canWrite(activity))
			{
				seeIfAskForRingtoneType();
			}
		}

		if(requestCode == HeliosHelper.REQUEST_FILEBROWSER_FOLDER)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Uri uri = data.getData();
				SharedPreferences app_preferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = app_preferences.edit();
				// The chosen folder path is stored under custom_app_folder_location, so the new
				// workspace can be used again on later starts.
				editor.putString("custom_app_folder_location", uri.getPath());
				editor.apply();

				// Later file calls resolve against this folder, and its audio subfolder is created
				// too, matching what the constructor does for the initial folder.
				appFolder = new File(uri.getPath());
				if(!appFolder.exists()) appFolder.mkdirs();

				//prep the audio folder for our new folder
				appAudioFolder = new File(appFolder.getPath()+"/audio");
				if(!appAudioFolder.exists()) appAudioFolder.mkdirs();

				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The page learns whether the workspace changed: true after a successful
						// pick, false on cancel.
						getActivity().loadUrlToWebview("javascript:workspaceChangeCallback(true);");
					}
				});
			}
			else
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						getActivity().loadUrlToWebview("javascript:workspaceChangeCallback(false);");
					}
				});
			}
		}

		// The result of the save-as dialog launched by exportFileBytes; its text extra is shown to
		// the user as a toast.
		if(requestCode == HeliosHelper.REQUEST_FILEBROWSER_SAVE_AS)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				String result = data.getStringExtra(Intent.EXTRA_TEXT);
				this.showToast(result, null, null);
			}
		}

		//import completed
		if(requestCode == HeliosHelper.REQUEST_FILEBROWSER_FILE)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Uri uri = data.getData();
				// Finishes the import started by importFile; canceled picks do nothing and the
				// page gets no callback.
				this.completeImport(uri);
			}
		}

		// Result of launchImagePicker; the picked or captured image is re-encoded as a PNG and
		// sent back as a data URL.
		if(requestCode == PICK_IMAGE_ID)
		{
			Bitmap bitmap = ImagePicker.getImageFromResult(this.activity, resultCode, data);
			if(bitmap != null)
			{
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
				byte[] byteArray = byteArrayOutputStream .toByteArray();

				// Base64.DEFAULT inserts line breaks into long output, and the URL encoding that
				// follows turns them and any plus or slash into percent escapes, so the JavaScript
				// string literal stays on one line.
				String imgString = Base64.encodeToString(byteArray, Base64.DEFAULT);
				try
				{
					// The page is expected to URL-decode the argument before using it as an image
					// source.
					String retFunction = "wacImageBack('data:image/png;base64," + URLEncoder.encode(imgString, "UTF-8") + "');";
					this.activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							activity.callWebviewFunction(retFunction);
						}
					});
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				this.showToast("Error capturing image, please try again", null, null);
			}
		}
	}

	/**
	 * Required by TextToSpeech.OnInitListener; nothing waits for initialisation, so doTTS before
	 * the engine is ready simply has no effect or is caught.
	 */
	@Override
	public void onInit(int status)
	{
	}

	/**
	 * Must be forwarded by the activity; resumes the screenshot save or the ringtone flow only
	 * when the first requested permission was granted, otherwise the pending request is dropped.
	 */
	public void onRequestPermissionsResult(int permReqCode, String permissions[], int[] grantResults)
	{
		if(permReqCode == PERMISSION_REQUEST_STORAGE_FOR_IMAGE)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Uses the data stored by saveScreenFromData, since the permission dialog
				// interrupted that call.
				new saveImageTask().execute(tmpImageSaveData);
			}
		}

		if(permReqCode == PERMISSION_REQUEST_STORAGE_FOR_RINGTONE)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Storage granted, so the ringtone flow moves on to the write-settings check.
				getWriteSettingsPermission();
			}
		}
	}

	public void onStart(){}
	public void onStop(){}

	//results requests for permissions
	private static final int PICK_IMAGE_ID = 140;
	/**
	 * Request codes for this class's own permission and write-settings round trips; they must stay
	 * distinct from other codes the activity handles.
	 */
	private static final int PERMISSION_REQUEST_STORAGE_FOR_IMAGE = 151;
	private static final int PERMISSION_REQUEST_STORAGE_FOR_RINGTONE = 152;

	/**
	 * Releases every native resource this object owns; after it runs, soundClipPool is null and
	 * the object must not be used again.
	 */
	public void onDestroy()
	{
		// The rewarded ad is destroyed first so no ad callbacks arrive while the audio resources
		// below are being torn down.
		if (mAd != null) mAd.destroy(activity);

		if(mTts != null)
		{
			mTts.stop();
			mTts.shutdown();
		}

		// Without this the telephony service would keep calling the listener after the activity is
		// gone.
		if(telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		if(vibrator != null)
		{
			try
			{
				vibrator.cancel();
			}
			catch(Exception ex){}
		}

		if(mSensorManager != null)
			mSensorManager.unregisterListener(mSensorListener);

		// stopLoop also gives up the activity's audio focus.
		stopLoop();

		if (midiMediaPlayer != null)
			midiMediaPlayer.release();
		for (ArrayList<MediaPlayer> players : soundEffectArray.values())
			for (MediaPlayer player : players)
				player.release();
		for (MediaPlayer player : instanceEffectArray.values())
			player.release();

		// Releasing the pool frees every loaded clip; setting it to null makes later pool use fail
		// rather than touch a released pool.
		soundClipPool.release();
		soundClipPool = null;
	}

	/**
	 * Pauses only the looping track and the midi tune; one-shot sound effects are left to finish.
	 * The paused flags tell onResume what to restart.
	 */
	public void onPause()
	{
		if (mAd != null) mAd.pause(activity);

		// A looping player that is not looping is either preparing or has been stopped, so it is
		// left alone.
		if(loopingMP != null && loopingMP.isLooping())
		{
			loopingMP.pause();
			loopingPaused = true;
		}

		if(midiMediaPlayer != null)
		{
			if(midiMediaPlayer.isLooping() || midiMediaPlayer.isPlaying())
			{
				midiMediaPlayer.pause();
				midiPaused = true;
			}
		}
	}

	/**
	 * Restarts only what onPause paused, then clears the flags either way so a later resume does
	 * not restart a track the page stopped.
	 */
	public void onResume()
	{
		if (mAd != null) mAd.resume(activity);

		if(loopingMP != null)
		{
			if (loopingPaused) {
				try {
					loopingMP.start();
					loopingMP.setLooping(true);
				} catch (Exception e) {
				}
			}
			// Reset even if start failed, so the failure is not retried on every resume.
			loopingPaused = false;
		}

		if(midiMediaPlayer != null)
		{
			if(midiPaused)
			{
				try
				{
					midiMediaPlayer.start();
				}
				catch(Exception ex){}
			}
			midiPaused = false;
		}
	}

	//get the root activity
	private WebAppActivity getActivity()
	{
		return activity;
	}

	/**
	 * Builds a custom toast on the UI thread, so it can be called from the JavaScript thread. With
	 * an action label the toast stays longer and tapping the label calls onToastActionPressed() in
	 * the page. A null icon hides the image view.
	 */
	@JavascriptInterface
	public void showToast(final String message, final String icon, final String action)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{

				LayoutInflater inflater = activity.getLayoutInflater();
				View layout = inflater.inflate(R.layout.wac_custom_toast, (ViewGroup) activity.findViewById(R.id.ll_wac_custom_toast_container));

				// set a message
				TextView text = (TextView) layout.findViewById(R.id.wac_custom_toast_text);
				text.setText(message);

				// Toast...
				Toast toast = new Toast(activity.getApplicationContext());

				TextView act = (TextView) layout.findViewById(R.id.wac_custom_toast_action);

				// The action label is tinted with the current theme colour, so a theme string
				// Color.parseColor cannot read makes this branch throw.
				if (action == null) {
					toast.setDuration(Toast.LENGTH_SHORT);
					act.setVisibility(View.GONE);
				} else {
					toast.setDuration(Toast.LENGTH_LONG);
					act.setVisibility(View.VISIBLE);
					act.setText(action.toUpperCase());
					act.setTextColor(Color.parseColor(appTheme));

					act.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									getActivity().loadUrlToWebview("javascript:onToastActionPressed();");
								}
							});
						}
					});
				}

				//do we want any special icon
				ivToastTmp = (ImageView) layout.findViewById(R.id.wac_custom_toast_image);
				if (icon == null) {
					ivToastTmp.setVisibility(View.GONE);
				} else {
					ivToastTmp.setVisibility(View.VISIBLE);
					ivToastImageURL = icon;
					if (!ivToastImageURL.contains("http"))
						ivToastImageURL = "assets://html5/app/" + icon;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							ImageLoader.getInstance().displayImage(ivToastImageURL, ivToastTmp);
						}
					});
				}

				toast.setView(layout);
				toast.show();
			}
		});
	}

	/**
	 * Applies a theme colour (a hex string such as "#336699") to the action bar, the system bars,
	 * the themable containers and the banner ad, and stores it in prefs. The field is set at once,
	 * while the views are changed later on the UI thread.
	 */
	@JavascriptInterface
	public void setTheme(final String color)
	{
		appTheme = color;
		getActivity().currentThemeColor = color;

		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The toolbar is themed only when the app uses one and is not on a TV;
				// setToolbarTextColor picks the toolbar's text and icon colour from the same
				// theme.
				if(activity.getString(R.string.use_toolbar).contentEquals("1") && !activity.getIsTvDevice())
				{
					ThemeSetter.setActionBar(activity, color);
					getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled (true);
					getActivity().getSupportActionBar().setHomeButtonEnabled (true);

					activity.setToolbarTextColor(color); //set the color of the text and drawable decoration in the toolbar
				}

				if (!activity.getIsTvDevice())
				{
					ThemeSetter.setNavAndStatusBar(activity, color);
				}

				//update the passed in containers
				if(themmableContainers != null)
				{
					for(int ct=0; ct < themmableContainers.size(); ct++)
					{
						// Containers get a darker shade from ThemeSetter.darkenColor rather than
						// the theme colour itself.
						themmableContainers.get(ct).setBackgroundColor(Color.parseColor(ThemeSetter.darkenColor(color)));
					}

					// The banner blend is updated only when banners are actually shown: not
					// premium, demo mode "N", banners not disabled, and a banner helper present.
					if(!premiumHelper.getIsPremium() && activity.getString(R.string.demo_mode).contentEquals("N") && activity.getString(R.string.disable_banners).contentEquals("N") && bannerAdHelper != null)
						bannerAdHelper.updateBlend(color);
				}
			}
		});

		//remember the theme color in the prefs
		SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// This local appTheme shadows the field of the same name; it holds the stored value and is
		// only used to skip a pref write when the colour has not changed.
		String appTheme = app_preferences.getString("app_theme", "#000000");
		if(!color.contentEquals(appTheme))
		{
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putString("app_theme", color);
			editor.apply();
		}
	}

	@JavascriptInterface
	public void aleartAppIsRunning()
	{
		activity.setAppIsRunning(true);
	}

	/**
	 * Get a list of all the files in the app_folder for this app
	 * @return | separated list of all the files!
	 */
	@JavascriptInterface
	public String getFileListing()
	{
	    // listFiles returns null if the folder is missing or unreadable, which yields an empty
	    // string, the same as an empty folder.
	    File[] listing = appFolder.listFiles();

		String retArray = "";
		if (listing != null)
		{
			for (int i = 0; i < listing.length; i++)
			{
				if (retArray.length() == 0) {
					retArray = listing[i].getName();
				} else {
					retArray += "|" + listing[i].getName();
				}
			}
		}
		return retArray;
	}

	/**
	 * Returns the whole file as text, or an empty string when the name resolves outside the app
	 * folder, the file is missing, or reading fails; failures are also reported through
	 * trackEvent.
	 */
	@JavascriptInterface
	public String openFile(String name)
	{
		String fileContent = "";
		File saveFile = resolveAppFile(name);
		if (saveFile != null && saveFile.exists()) 
		{
			try 
			{
				// Line endings are normalised to "\n" and a trailing "\n" is always added, so a
				// file saved with saveFile may not read back byte for byte.
				fileContent = getStringFromFile(saveFile);
			}
			catch (Exception ex) 
			{
				Log.e(activity.getString(R.string.app_name),
						"File open error!");
				ex.printStackTrace();
				// trackEvent needs a non-null label, so a message-less exception is reported as
				// "No Message".
				if(ex.getMessage() != null)
					trackEvent("Android Java Save Error", "WAI File Open Error", ex.getMessage(), false);
				else
					trackEvent("Android Java Save Error", "WAI File Open Error", "No Message", false);
			}
			Log.d("Web App Core!!", "Returning File Content");
			Log.d("Web App Core!!", Integer.toString(fileContent.length()));
		}
		return fileContent;
	}

	/**
	 * Writes raw bytes to a file in the app folder, creating or overwriting it. A blank name or
	 * one that escapes the folder is ignored without any signal to the page.
	 */
	@JavascriptInterface
	public void saveFileBytes(String name, byte[] content)
	{
		if(name == null || name.trim().length() == 0) return;

		File saveFile = resolveAppFile(name);
		if(saveFile == null) return;

		try {
			if (!saveFile.exists()) {
				saveFile.createNewFile();
			}
			// FileOutputStream truncates an existing file, so the new content replaces the old
			// rather than being appended.
			FileOutputStream writer = new FileOutputStream(saveFile);
			writer.write(content);
			writer.flush();
			writer.close();

		} catch (Exception ex) {
			Log.e(activity.getString(R.string.app_name), "File save error!");

			if(ex.getMessage() != null)
			{
				Log.e(activity.getString(R.string.app_name), ex.getMessage());
				trackEvent("Android Java Error", "WAI File Save Error A", ex.getMessage(), false);
			}
			else
				trackEvent("Android Java Error", "WAI File Save Error A", "No Message", false);
		}
	}

	/**
	 * Text version of saveFileBytes; the string is encoded with the platform default charset, and
	 * failures are logged and tracked but not returned to the page.
	 */
	@JavascriptInterface
	public void saveFile(String name, String content)
	{
		if(name == null || name.trim().length() == 0) return;

		File saveFile = resolveAppFile(name);
		if(saveFile == null) return;

		Log.d("Web App Core!!", "Saving File");
		Log.d("Web App Core!!", Integer.toString(content.length()));
		Log.d("Web App Core!!", appFolder + "/" + name);

		try {
			if (!saveFile.exists()) {
				saveFile.createNewFile();
			}
			FileOutputStream writer = new FileOutputStream(saveFile);
			writer.write(content.getBytes());
			writer.flush();
			writer.close();

		} catch (Exception ex) {
			Log.e(activity.getString(R.string.app_name), "File save error!");

			if(ex.getMessage() != null)
			{
				Log.e(activity.getString(R.string.app_name), ex.getMessage());
				trackEvent("Android Java Save Error", "WAI File Save Error B", ex.getMessage(), false);
			}
			else
				trackEvent("Android Java Save Error", "WAI File Save Error B", "No Message", false);
		}
	}

	/**
	 * Deletes a file in the app folder; names resolving outside it, missing files and failed
	 * deletes all fail without any result.
	 */
	@JavascriptInterface
	public void deleteFile(String name)
	{
		File file = resolveAppFile(name);
		if(file != null) file.delete();
	}

	/**
	 * Maps a page-supplied name to a file inside appFolder, or returns null when the canonical
	 * path lands outside it or cannot be computed. All name-based file calls go through here.
	 */
	private File resolveAppFile(String name)
	{
		// Built by string concatenation, so a name such as "sub/a.txt" reaches into subfolders and
		// "../x" climbs out, which the canonical check below catches.
		File file = new File(appFolder + "/" + name);
		try
		{
			String basePath = appFolder.getCanonicalPath();
			// The trailing separator makes a sibling such as ".../app2/x" fail the prefix test
			// against ".../app/"; it also makes an empty name, which resolves to appFolder itself,
			// return null.
			if(!basePath.endsWith(File.separator)) basePath += File.separator;
			// Canonicalisation resolves ".." and symbolic links, so "../other.txt" under /data/app
			// becomes /data/other.txt and is rejected.
			if(!file.getCanonicalPath().startsWith(basePath)) return null;
		}
		catch(IOException ex)
		{
			return null;
		}
		return file;
	}

	/**
	 * Reads a whole file as text through convertStreamToString; exceptions propagate to the
	 * caller, which decides how to report them.
	 */
	private static String getStringFromFile(File fl) throws Exception 
	{
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}

	private static String convertStreamToString(InputStream is)
			throws Exception
	{
		// Uses the platform default charset and reads line by line, so "\r\n" and "\r" endings
		// become "\n" and every line, including the last, ends with "\n"; an empty stream yields
		// "".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}
	
	@JavascriptInterface
	public String returnVar(String varName)
	{
		SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Returns null for a missing key, which the page sees as null; a key stored with a
		// non-string type would make getString throw.
		String value = app_preferences.getString(varName, null);
		return value;
	}
	
	/**
	 * Shares the "prefs" file with the theme and workspace settings, so a page key such as
	 * "app_theme" overwrites those values.
	 */
	@JavascriptInterface
	public void saveVar(String varName, String varValue)
	{
		SharedPreferences app_preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putString(varName, varValue);
		editor.apply();
	}
	
	/**
	 * The picker needs the camera permission on Android 6 and later; when missing, it is requested
	 * with the activity's own request code, so the activity must call launchImagePicker after a
	 * grant.
	 */
	@JavascriptInterface
	public void pickImage()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			launchImagePicker();
		}
		else
		{
			int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

			if(permissionCheck == PackageManager.PERMISSION_GRANTED)
			{
				launchImagePicker();
			}
			else
			{
				activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, WebAppActivity.PERMISSION_REQUEST_CAMERA);
			}
		}
	}


	/**
	 * The result returns through onActivityResult with PICK_IMAGE_ID.
	 */
	public void launchImagePicker()
	{
		Intent chooseImageIntent = ImagePicker.getPickImageIntent(activity);
		activity.startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
	}
	
	@JavascriptInterface
	public void navigateExternal(String url)
	{
		// A URL no app can handle makes startActivity throw; the exception is printed and the page
		// gets no indication.
		try 
		{
			Intent internet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(internet);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	//return the platform we are on
	@JavascriptInterface
	public String getPlatform()
	{
		return activity.getString(R.string.current_platform);
	}

	//check for needed prefix on certain feature
	@JavascriptInterface
	public String getFeaturePrefix()
	{
		return apeAppsPromotion.getFeaturePrefix();
	}

	/**
	 * True when the purchase helper reports premium or when the demo_mode resource is "Y", so demo
	 * builds unlock premium features without a purchase.
	 */
	@JavascriptInterface
	public boolean getIsPremium()
	{
		boolean did;

		if(premiumHelper.getIsPremium())
		{
			Log.d("WAC", "Returning premium - true");
			did = true;
		}
		else if(activity.getString(R.string.demo_mode).contentEquals("Y"))
		{
			Log.d("WAC", "Returning premium - true (DEMO MODE)");
			did = true;
		}
		else
		{
			Log.d("WAC", "Returning premium - false");
			did = false;
		}
		return did;
	}

	@JavascriptInterface
	public String getApeMarketId() { return activity.getString(R.string.ape_market_id); }

	/**
	 * Shares text through the activity's logged-in share path when getFacebookLoginStatus is true,
	 * otherwise through the system chooser with the app name as subject.
	 */
	@JavascriptInterface
	public void nativeShare(final String value)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(activity.getFacebookLoginStatus())
				{
					activity.shareTextToFacebook(value);
				}
				else
				{
					String dataToShare = value;

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
					sendIntent.putExtra(Intent.EXTRA_TEXT, dataToShare);
					sendIntent.setType("text/plain");
					activity.startActivity(Intent.createChooser(sendIntent, "Share"));
				}
			}
		});
	}

	/**
	 * Zero means vibrate until stopVibration: the pattern {0,100,0} repeats from index 0, giving
	 * 100 ms pulses with no gap. Any other value is a one-shot length in milliseconds.
	 */
	@JavascriptInterface
	public void vibratePhone(int Milliseconds)
	{
		try
		{
			// The vibrator is kept in a field so stopVibration and onDestroy can cancel a
			// repeating pattern.
			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			if (Milliseconds == 0)
			{
				long[] pattern = {0, 100, 0};
				vibrator.vibrate(pattern, 0);
			}
			else
			{
				vibrator.vibrate(Milliseconds);
			}
		}
		catch(Exception ex)
		{
			//ignore for non-vibrator devices (or vibrate permission not present);
		}
	}

	@JavascriptInterface
	public void stopVibration()
	{
		try
		{
			// Before any vibratePhone call the field is null; the resulting exception is caught
			// along with missing-hardware errors.
			vibrator.cancel();
		}
		catch(Exception ex)
		{
			//ignore for non-vibrator devices
		}
	}

	/**
	 * Read by saveImageTask after it saves the file; set before the task starts and cleared once
	 * the share is launched.
	 */
	boolean shareAfter = false;
	/**
	 * Saves a base64 PNG data URL from the page to the shared Pictures folder and optionally
	 * shares it. On Android 6 and later without storage permission, the data waits in
	 * tmpImageSaveData until onRequestPermissionsResult resumes the save.
	 */
	@JavascriptInterface
	public void saveScreenFromData(String data, boolean share)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			shareAfter = share;
			new saveImageTask().execute(data);
		}
		else
		{
			int permissionCheck = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(permissionCheck == PackageManager.PERMISSION_GRANTED)
			{
				shareAfter = share;
				new saveImageTask().execute(data);
			}
			else
			{
				shareAfter = share;
				tmpImageSaveData = data;
				// When Android says a rationale should be shown, an explanation dialog comes first
				// and only its Ok button requests the permission; Deny or cancel drops the save.
				if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("External Storage");
					builder.setCancelable(true);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
							}
						}
					});
					builder.setNegativeButton("Deny", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							;
						}
					});

					String noticeMessage = activity.getString(R.string.app_name)+" requires storage permissions in order to save pictures to your device.";
					builder.setMessage(noticeMessage);
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_IMAGE);
				}
			}
		}
	}

	@JavascriptInterface
	public void doTTS(String text)
	{
		try
		{
			// QUEUE_FLUSH drops anything still being spoken, so each call replaces the previous
			// utterance.
			mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
		catch(Exception ex){ /*do nothing*/ }
	}

	/**
	 * Submit a new high score
	 * @param mode - mode we are running
	 * @param score - score to submit
	 */
	@JavascriptInterface
	public void submitHighScore(String mode, String score)
	{
		activity.submitHighScore(mode, score);
	}

	/**
	 * View high scores this game
	 * @param mode - mode we are running
	 */
	@JavascriptInterface
	public void viewHighScores(String mode)
	{
		activity.viewHighScores(mode);
	}

	@JavascriptInterface
	public void submitAchievement(String id, int increment)
	{
		activity.submitAchievement(id,increment);
	}

	@JavascriptInterface
	public void viewAchievements()
	{
		activity.viewAchievements();
	}
	
	//Close the application
	@JavascriptInterface
	public void doFinish()
	{
		// Finishes the activity and then exits the process outright, so lifecycle callbacks after
		// finish may not run and onDestroy cleanup is not guaranteed.
		Log.d(activity.getString(R.string.app_name), "interface: doFinish()");
		activity.finish();
		System.runFinalizersOnExit(true);
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@JavascriptInterface
	public void log(String text)
	{
		Log.d(activity.getString(R.string.app_name), "interface:" + text);
	}
	
	//Lets us clear the default nav bar items
	@JavascriptInterface
	public void clearNavbar()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.resetNavbar();
			}
		});
	}

	//Lets us set the text of the premium button
	@JavascriptInterface
	public void setPremiumText(final String text)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.setPremiumText(text);
			}
		});
	}

	//Create a new nav bar item
	@JavascriptInterface
	public void addNavbarItem(final String name, final String icon, final String color, final String tag)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.addNavbarItem(name, icon, color, tag);
			}
		});
	}
	
	/**
	 * Menu-triggered interstitials show even for premium users; page-triggered ones are skipped
	 * for them. TV devices use a separate interstitial.
	 */
	@JavascriptInterface
	public void popInterstitial(boolean fromMenu)
	{	
		Log.d(activity.getString(R.string.app_name), "interface: popInterstitial()");
		if(fromMenu || !premiumHelper.getIsPremium())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Cleared before each show so the helper presents its normal messages for this
					// request.
					interstitialHelper.setShowNoMessages(false);
					if (activity.getIsTvDevice())
						interstitialHelper.showTvInterstitial();
					else
						interstitialHelper.showInterstitial();
				}
			});
		}
	}
	
	@JavascriptInterface
	public boolean checkIfUpgradeAvailable()
	{
		return activity.checkIfUpgradeAvailable();
	}

	/**
	 * The toolbar is hidden while the splash is up and shown again by clearSplash, so these two
	 * calls should be used in pairs.
	 */
	@JavascriptInterface
	public void showSplash(final String text)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(activity.getString(R.string.use_toolbar).contentEquals("1"))
				{
					ActionBar bar = activity.getSupportActionBar();
					if(bar != null) bar.hide();
				}
				activity.showSplash(text);
			}
		});
	}

	@JavascriptInterface
	public void clearSplash()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(activity.getString(R.string.use_toolbar).contentEquals("1"))
				{
					ActionBar bar = activity.getSupportActionBar();
					if(bar != null) bar.show();
				}
				activity.clearSplash();
			}
		});
	}

	/**
	 * Gives up audio focus and frees the looping player; safe to call when nothing is looping,
	 * which loopAudio relies on before starting a new track.
	 */
	@JavascriptInterface
	public void stopLoop()
	{
		activity.loseAudioFocus();
		if (loopingMP != null)
		{
			try
			{
				loopingMP.stop();
			}
			catch(Exception ex){ /*just in case*/ }
			loopingMP.release();
			loopingMP = null;
		}
	}

	/**
	 * Plays html5/app/audio/mp3/<name>.mp3 from the assets on repeat, replacing any current loop.
	 * Nothing plays if the activity did not get music focus.
	 */
	@JavascriptInterface
	public void loopAudio(String audioURL)
	{
		activity.gainMusicFocus();

		if(activity.getHadAudioFocus())
		{
			// stopLoop releases audio focus, so focus has already been checked before this point;
			// the new track then plays without holding focus.
			stopLoop();

			String audioFileName = audioURL + ".mp3";
			String audioAssetUrl = "html5/app/audio/mp3/" + audioFileName;

			try
			{
				loopingMP = new MediaPlayer();
				// openFd needs the asset stored uncompressed in the package; a compressed or
				// missing asset throws and the loop simply does not start.
				AssetFileDescriptor afd = activity.getAssets().openFd(audioAssetUrl);
				loopingMP.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				loopingMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared (MediaPlayer mp)
					{
						mp.start();
						mp.setLooping(true);
					}
				});
				// Preparation is asynchronous, so playback and looping start in onPrepared; a stop
				// or pause before then acts on an unprepared player.
				loopingMP.prepareAsync();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@JavascriptInterface
	public void toggleMenu()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.d("Web App Core", "interface: opening navbar!");
				activity.toggleNavbar();
			}
		});
	}

	//add a sound to the array since we arent preloading
	private void addAndPlaySoundEffect(String audioURL, float volume)
	{
		//create new array and put a player in it
		if(!soundEffectArray.containsKey(audioURL))
		{
			// The list is created before loading, so a failed load still leaves an empty list for
			// this name.
			soundEffectArray.put(audioURL, new ArrayList<MediaPlayer>());
		}

		//create asset files and use them to back a media player
		try
		{
			//since we are create a new mediaplayer to play on the fly, we have to prep
			Log.d("WAC", "New Player");

			String audioFileName = audioURL + ".mp3";
			String audioAssetUrl = "html5/app/audio/mp3/" + audioFileName;
			AssetFileDescriptor afd = activity.getAssets().openFd(audioAssetUrl);
			// A fresh player for the media-player sound path; it starts as soon as it is prepared
			// and is then kept for reuse by playSoundClipMediaPlayer.
			final MediaPlayer tmpPlayer = new MediaPlayer();
			tmpPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			tmpPlayer.setVolume(volume,volume);

			tmpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				public void onPrepared (MediaPlayer mp)
				{
					mp.start();
				}
			});

			// Finished players are not released, so their isPlaying becomes false and
			// playSoundClipMediaPlayer can restart them from the start.
			tmpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (mp.isPlaying())
					{
						mp.pause();
					}
				}
			});

			tmpPlayer.prepareAsync();

			soundEffectArray.get(audioURL).add(tmpPlayer);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Plays a sound through a per-name pool of MediaPlayers: the first idle player is rewound and
	 * restarted, and if all are busy or restarting fails a new one is added, so overlapping calls
	 * play simultaneously.
	 */
	public void playSoundClipMediaPlayer(String audioURL, float volume)
	{
		if(soundEffectArray.containsKey(audioURL))
		{
			ArrayList<MediaPlayer> playerArray = soundEffectArray.get(audioURL);
			for(MediaPlayer tmpPlayer : playerArray)
			{
				// A player still preparing also reports not playing, so it may be picked and
				// started early; the exception is caught and the loop tries the next one.
				if (!tmpPlayer.isPlaying())
				{
					//reuse an idle player
					try
					{
						Log.d("WAC", "Existing Player");
						tmpPlayer.seekTo(0);
						tmpPlayer.setVolume(volume,volume);
						tmpPlayer.start();
						return;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			//no player detected that isnt current playing, add a new one
			addAndPlaySoundEffect(audioURL, volume);
		}
		else
		{
			//no player detected that isnt current playing, add a new one
			addAndPlaySoundEffect(audioURL, volume);
		}
	}

	/**
	 * With mediaplayer_audio_only set to "1" every sound uses the MediaPlayer pool. Otherwise the
	 * first call for a name loads the clip into the SoundPool and plays it once through the
	 * MediaPlayer path while the pool loads; later calls play it from the pool.
	 */
	@JavascriptInterface
	public void playSoundClip(final String audioURL, final float volume)
	{
		//if our prefs have you setup to only use preloading or not
		if(activity.getString(R.string.mediaplayer_audio_only).contentEquals("1"))
		{
			playSoundClipMediaPlayer(audioURL, volume);
		}
		else
		{
			//use sound pool
			String audioRawName = audioURL;
			String audioFileName = audioURL + ".mp3";
			String audioAssetUrl = "html5/app/audio/mp3/" + audioFileName;

			//see if we've already loaded this audio resource.
			for (SoundClipReference clipReference : soundClipReferenceArray)
			{
				// The cache is a list searched linearly by name, so each distinct sound name is
				// loaded into the pool only once.
				if (clipReference.soundName.contentEquals(audioRawName))
				{
					//already cached. so simply play it.
					Log.d("Web App Core", "interface: playing sound effect!");
					// Priority 99, no loop, normal rate; the same volume is used for both
					// channels.
					int played = soundClipPool.play(clipReference.soundPoolId, volume, volume, 99, 0, 1f);
					// SoundPool returns 0 when it cannot play, for example when the clip is not
					// loaded yet or no stream is free, so the MediaPlayer path takes over for this
					// call.
					if (played == 0)
					{
						//sound pool playback failed, switch to media player for this sound.
						Log.d("Web App Core", "interface: sound effect playback failure!");
						playSoundClipMediaPlayer(audioURL, volume); //try to play this sound using the alternate player.
					}
					return;
				}
			}

			//current sound effect is not cached.
			try
			{
				//cache the new clip and begin playing it
				AssetFileDescriptor afd = activity.getAssets().openFd(audioAssetUrl);
				// load is asynchronous, so the clip cannot be played from the pool yet; that is
				// why this first play goes through the MediaPlayer path.
				int newSoundId = soundClipPool.load(afd, 99);

				SoundClipReference newReference = new SoundClipReference();
				newReference.soundName = audioRawName;
				newReference.soundPoolId = newSoundId;
				soundClipReferenceArray.add(newReference);
				playSoundClipMediaPlayer(audioURL, volume);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@JavascriptInterface
	public void trackEvent(String cat, String act, String lab, boolean isGlobal)
	{
		activity.trackEvent(cat, act, lab, isGlobal);
	}

	@JavascriptInterface
	public boolean getIsTvDevice()
	{
		return activity.getIsTvDevice();
	}

	//returns a string resource by name
	@JavascriptInterface
	public String getPackageString(String name)
	{
		// Lets the page read any string resource by its resource name.
		String packageName = activity.getPackageName();
		int resId = activity.getResources().getIdentifier(name, "string", packageName);
		// An unknown name makes getIdentifier return 0, and getString then throws
		// Resources.NotFoundException.
		return activity.getString(resId);
	}

	@JavascriptInterface
	public String getWebAppId()
	{
		return activity.getString(R.string.web_app_server_id);
	}

	@JavascriptInterface
	public String getAppVersion()
	{
		return activity.getAppVersion();
	}

	@JavascriptInterface
	public String getShareUrl()
	{
		return activity.getShareURL();
	}

	/**
	 * With a toolbar the page menu is always hidden; without one the native_hide_menu resource
	 * decides.
	 */
	@JavascriptInterface
	public boolean getHidesMenu()
	{
		Resources res = activity.getResources();

		String usesToolbar = res.getString(R.string.use_toolbar);
		boolean hideMenu = res.getBoolean(R.bool.native_hide_menu);

		//if we use toolbar, the default should be to always remove the old menu
		if(usesToolbar.contentEquals("1"))
			return true;
		else
			return hideMenu;
	}

	@JavascriptInterface
	public String getLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	@JavascriptInterface
	public void showAlert(String message)
	{
		showAlertWithTitle(message, null);
	}

	@JavascriptInterface
	public void setTitle(final String title)
	{
		// Only apps using a toolbar, and not on TV, have an action bar to title; otherwise the
		// call does nothing.
		if(activity.getString(R.string.use_toolbar).contentEquals("1") && !activity.getIsTvDevice())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					activity.getSupportActionBar().setTitle(title);
				}
			});
		}
	}
	
	@JavascriptInterface
	public void showAlertWithTitle(String message, String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The literal "<br />" is the only markup converted; it becomes a line break, and any
		// other HTML shows as text.
		builder.setMessage(message.replace("<br />", "\n"));
		builder.setPositiveButton("Ok", null);

		if(title != null) builder.setTitle(title);

		AlertDialog ad = builder.create();
		ad.show();
	}
	
	/**
	 * Modal two-choice dialog: the first option calls wacChoice1() and the second wacChoice2() in
	 * the page. A null first option gives a plain Ok button with no callback, and a null second
	 * option omits that button.
	 */
	@JavascriptInterface
	public void showDialog(String message, String title, String op1, String op2)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message.replace("<br />", "\n"));
		
		if(op1 == null)
		{
			//set default of OK
			builder.setPositiveButton("Ok", null);
		}
		else
		{
			builder.setPositiveButton(op1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							activity.loadUrlToWebview("javascript:wacChoice1();");	
						}
					});
					
					dialog.dismiss();
				}
			});
		}
		
		if(op2 != null)
		{
			builder.setNegativeButton(op2, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							activity.loadUrlToWebview("javascript:wacChoice2();");	
						}
					});

					dialog.dismiss();
				}
			});	
		}
		
		if(title != null) builder.setTitle(title);
		
		AlertDialog ad = builder.create();
		// Neither back nor a tap outside closes it, so the page always learns the choice through
		// one of the callbacks, unless only the default Ok button is shown.
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}
	
	/**
	 * Same as showDialog, but both options are required and always report back through
	 * wacChoice1() or wacChoice2().
	 */
	@JavascriptInterface
	public void showChoice(String message, String op1, String op2)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message.replace("<br />", "\n"));
		
		builder.setPositiveButton(op1, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						activity.loadUrlToWebview("javascript:wacChoice1();");	
					}
				});
				
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(op2, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						activity.loadUrlToWebview("javascript:wacChoice2();");	
					}
				});
				
				dialog.dismiss();
			}
		});	
		
		AlertDialog ad = builder.create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false); 
		ad.show();
	}

	@JavascriptInterface
	public void showFanmail()
	{
		FanmailHelper.PresentFanmail(activity, activity.getString(R.string.app_name));
	}
	
	/**
	 * Shows a modal text prompt. Ok or the keyboard's Done or Enter sends the trimmed text through
	 * wacInputReturn('...'), and Cancel sends wacInputReturn(null).
	 */
	@JavascriptInterface
	public void inputBox(String message, String title)
	{
		//create the edit box we are going to show
		inputBoxEditTextHolder = new EditText(activity);
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(
			TableRow.LayoutParams.MATCH_PARENT,
			TableRow.LayoutParams.WRAP_CONTENT);
		
		//give it a nice bit of margin
		params.setMargins(8, 8, 8, 8);
		inputBoxEditTextHolder.setLayoutParams(params);

		//create the window that we display
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message.replace("<br />", "\n"));
		builder.setView(inputBoxEditTextHolder);
		if(title != null && title.length() > 0) builder.setTitle(title);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Backslashes are escaped before quotes: escaping quotes first would have
						// their added backslash doubled. For example it's becomes it\'s inside the
						// single-quoted JavaScript literal.
						activity.loadUrlToWebview("javascript:wacInputReturn('" + inputBoxEditTextHolder.getText().toString().trim().replace("\\", "\\\\").replace("'", "\\'") + "')");
					}
				});

				if(inputBoxEditTextHolder != null)
				{
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
				}
				dialog.dismiss();
		    }
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						activity.loadUrlToWebview("javascript:wacInputReturn(null)");
					}
				});
		    }
		});

		// Handles the keyboard action key so the text can be submitted without the Ok button; a
		// null key event means a soft-keyboard action, matched against IME_ACTION_DONE.
		inputBoxEditTextHolder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView textView, int actionId, KeyEvent keyEvent) {
				Log.d("WebAppInterface", "ActionID: " + actionId);
				if (keyEvent != null)
					Log.d("WebAppInterface", "KeyEvent: " + keyEvent.getKeyCode());
				boolean processed = false;

				if (keyEvent == null) {

					if (actionId == EditorInfo.IME_ACTION_DONE) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								activity.loadUrlToWebview("javascript:wacInputReturn('" + textView.getText().toString().trim().replace("\\", "\\\\").replace("'", "\\'") + "')");
							}
						});

						if (inputBoxEditTextHolder != null) {
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
						}
						if(inputDialogHolder != null)
							inputDialogHolder.dismiss();
						processed = true;
					}

				} else {

					// Hardware Enter arrives as a key event; both its down and up events can reach
					// this code.
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								activity.loadUrlToWebview("javascript:wacInputReturn('" + textView.getText().toString().trim().replace("\\", "\\\\").replace("'", "\\'") + "')");
							}
						});

						if (inputBoxEditTextHolder != null) {
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(inputBoxEditTextHolder.getWindowToken(), 0);
						}

						if(inputDialogHolder != null)
							inputDialogHolder.dismiss();
						processed = true;
					}

				}

				return processed;
			}
		});

		// Makes the soft keyboard show a Done key, which the editor-action listener above turns
		// into a submit.
		inputBoxEditTextHolder.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Stored before show so the editor-action listener can dismiss this dialog.
		inputDialogHolder = builder.create();
		inputDialogHolder.setCancelable(false); //they must select a choice
		inputDialogHolder.setCanceledOnTouchOutside(false); //not even off click
		inputDialogHolder.show();
	}

	@JavascriptInterface
	public boolean getUsesToolbar()
	{
		return activity.getResources().getString(R.string.use_toolbar).contentEquals("1");
	}

	@JavascriptInterface
	public void requestFacebookLogin()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.requestFacebookLogin();
			}
		});
	}

	@JavascriptInterface
	public boolean getAllowInlineMenu()
	{
		return activity.getResources().getString(R.string.allow_inline_menu).contentEquals("1");
	}

	/**
	 * Records the premium impression before starting the purchase at the premium_price resource.
	 */
	@JavascriptInterface
	public void goPremium()
	{
		activity.trackPremiumImpression();
		premiumHelper.removeAds(activity.getString(R.string.premium_price));
	}

	@JavascriptInterface
	public boolean getFacebookLogged()
	{
		return activity.getFacebookLoginStatus();
	}

	@JavascriptInterface
	public String getFacebookLoggedId()
	{
		return activity.getFacebookLoggedId();
	}

	@JavascriptInterface
	public String getFacebookAccessToken()
	{
		return activity.getFacebookAccessToken();
	}

	@JavascriptInterface
	public String getFacebookLoggedName()
	{
		return activity.getFacebookLoggedName();
	}

	private void copyAsset(String sourceFileName, String destinationPath)
	{
		AssetManager assetManager = activity.getAssets();

		String filename = sourceFileName;
		try {
			InputStream in = assetManager.open(filename);
			OutputStream out = new FileOutputStream(destinationPath);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.e("Web App Core", "Failed to copy asset file: " + filename, e);
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;

		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	//Prints our html document
	@JavascriptInterface
	public void printDocument(final String html)
	{
		// Printing needs Android 4.4 or later; older devices only get a toast.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			showToast("Unable to print!", null, null);
		}
		else
		{
			// The HTML is kept in a field because the off-screen WebView below is built later on
			// the UI thread.
			tmpPrintContent = html;
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// A separate off-screen WebView renders the document so the app's own page is
					// left untouched.
					WebView webView = new WebView(activity);
					webView.setWebViewClient(new WebViewClient()
					{
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							return false;
						}

						// The print job can only be made once the page has loaded, since the print
						// adapter renders the current content.
						public void onPageFinished(WebView view, String url)
						{
							createWebPrintJob(view);
						}
					});

					webView.loadDataWithBaseURL(null, tmpPrintContent, "text/HTML", "UTF-8", null);
				}
			});  //we have to do this in the UI thread
		}
	}

	/**
	 * Opens the system print dialog for the given WebView's current content, named after the app.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void createWebPrintJob(WebView webView)
	{
		PrintManager printManager = (PrintManager) this.activity.getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter printAdapter =
			webView.createPrintDocumentAdapter();
		String jobName = this.activity.getString(R.string.app_name) + " Document";
		printManager.print(jobName, printAdapter,
			new PrintAttributes.Builder().build());
	}

	//Provide our Helios shortcut menu
	@JavascriptInterface
	public void moveWorkspace()
	{
		// Uses the HeliosHelper folder picker when that app is installed, otherwise shows its
		// install prompt. The pick returns through onActivityResult and workspaceChangeCallback.
		if(HeliosHelper.isHeliosInstalled(activity))
		{
			HeliosHelper.launchFolderPicker(activity, appTheme);
		}
		else
		{
			HeliosHelper.nagForHelios(activity, apeAppsPromotion.getPlatform(), activity.getString(R.string.app_name), "Move Workspace", null);
		}
	}

	/**
	 * Expects a "#rrggbb" string; for example "#1a2b3c" parses to 26, 43, 60. A null value uses
	 * red, and a shorter string throws.
	 */
	@JavascriptInterface
	public void pickColor(final String hexDefault)
	{
		//let's parse out the color.  if none is given use default of red
		String htmlColor = hexDefault;
		if(htmlColor == null) htmlColor = "#ff0000";

		int r = Integer.valueOf( htmlColor.substring( 1, 3 ), 16 );
		int g = Integer.valueOf( htmlColor.substring( 3, 5 ), 16 );
		int b = Integer.valueOf( htmlColor.substring( 5, 7 ), 16 );

		final ColorPicker cp = new ColorPicker(activity, r, g, b);

		cp.show();

		/* On Choose color button callback */
		cp.setCallback(new ColorPickerCallback() {
			@Override
			public void onColorChosen(@ColorInt int color) {
				// Masks off the alpha byte and formats six uppercase hex digits, so 0xFF00FF00
				// becomes "#00FF00".
				String hexColor = String.format("#%06X", (0xFFFFFF & color));

				//send the result back
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						activity.loadUrlToWebview("javascript:colorSelected('"+ hexColor + "');");
						// The picker is dismissed only after a colour is chosen; closing it any
						// other way sends nothing to the page.
						cp.dismiss();
					}
				});
			}
		});
	}

	@JavascriptInterface
	public void copyText(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name), text);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Shares a file from the app folder as text/plain through the system chooser. Missing or
	 * out-of-folder names call the page's showAlert with an explanation.
	 */
	@JavascriptInterface
	public void sendFile(String fileName)
	{
		File fileToSend = resolveAppFile(fileName);
		String mimeType = "text/plain";

		if(fileToSend == null || !fileToSend.exists())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					activity.loadUrlToWebview("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");");

				}
			});
			return;
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(mimeType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), fileToSend));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToSend));
		i.putExtra(Intent.EXTRA_SUBJECT, fileName);
		activity.startActivity(Intent.createChooser(i, "Send File"));
	}

	/**
	 * Writes the bytes to tmpexport.tmp in the app folder and opens the HeliosHelper save-as
	 * dialog on it. The dialog result comes back through onActivityResult as a toast.
	 */
	@JavascriptInterface
	public void exportFileBytes(String filename, byte[] content)
	{
		if(!HeliosHelper.isHeliosInstalled(activity))
		{
			HeliosHelper.nagForHelios(activity, apeAppsPromotion.getPlatform(), activity.getString(R.string.app_name), "Export File", null);
		}
		else
		{
			try
			{
				// The same temporary name is reused for every export, so a second export
				// overwrites the previous temporary file.
				File file = new File(appFolder + "/tmpexport.tmp");
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream writer = new FileOutputStream(file);
				writer.write(content);
				writer.flush();
				writer.close();

				HeliosHelper.launchSaveAsDialog(activity, filename, appTheme, null, file, activity.getString(R.string.wac_file_provider));


			} catch (Exception ex) {
				ex.printStackTrace();
				showToast("Unable to save file!", null, null);
			}
		}
	}

	/**
	 * Encodes the text with the platform default charset before exporting.
	 */
	@JavascriptInterface
	public void exportFile(String filename, String content)
	{
		exportFileBytes(filename, content.getBytes());
	}

	//Have helios import a new file an load it to us
	@JavascriptInterface
	public void importFile(String type)
	{
		if(HeliosHelper.isHeliosInstalled(activity))
		{
			// Saved so completeImport can add this extension to the imported file's name.
			tmpBackupPathType = type;
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(type);

			HeliosHelper.launchFilePicker(activity, appTheme, paths);
		}
		else
		{
			HeliosHelper.nagForHelios(activity, apeAppsPromotion.getPlatform(), activity.getString(R.string.app_name), "Import File", null);
		}
	}

	//completes the import from helios
	private void completeImport(Uri uri)
	{
			// Reads the chosen file as text from a content URI or a file path, names it, parks
			// both in fields and tells the page through notifyImportReady(); the page then pulls
			// them with getImportName and getImportContent.
			String fileContent = "";
			String fileName = "";

			Log.d("Web App Core","attempting to import: "+uri.getPath());

			// A URI without a scheme makes getScheme return null and this call throw.
			if(uri.getScheme().contentEquals("content"))
			{
				//normal resolve
				try
				{
					InputStream attachment = activity.getContentResolver().openInputStream(uri);
					if (attachment == null)
					{
						showToast("Import Failed ex1", null, null);
						return;
					}

					fileContent = convertStreamToString(attachment);
					fileName = uri.getPath();
					// For content URIs the name is the last path segment, which depends on the
					// providing app's URI layout.
					fileName = fileName.substring(fileName.lastIndexOf("/")+1);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					showToast("Import Failed ex2", null, null);
					return;
				}
			}
			else
			{
				//file resolve
				try
				{
					fileContent = getStringFromFile(new File(uri.getPath()));
					fileName = new File(uri.getPath()).getName();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					showToast("Import Failed ex3", null, null);
					return;
				}
			}

			// An unnamed file becomes importfile.<type>, for example importfile.txt.
			if(fileName == null || fileName.trim().length() == 0)
				fileName = "importfile." + tmpBackupPathType;

			// Adds the extension when it is absent anywhere in the name: with type "txt", "notes"
			// becomes "notes.txt", while "notes.txt.bak" is left alone.
			if(!fileName.contains("." + tmpBackupPathType))
				fileName += "." + tmpBackupPathType;

			tmpImportBackContent = fileContent;
			tmpImportBackName = fileName;

			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Only a signal; the content is fetched by the page with the getters
						// below.
						activity.callWebviewFunction("javascript:notifyImportReady();");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						showToast("Import Failed ex4", null, null);
					}
				}
			});
	}

	//called by WAC during import complete process
	@JavascriptInterface
	public String getImportName() { return tmpImportBackName; }

	//called by WAC during import complete process
	@JavascriptInterface
	public String getImportContent()
	{
		// Holds the most recent import until the next one replaces it; null before any import.
		return tmpImportBackContent;
	}

	/**
	 * Turns shake reporting on or off and sets the threshold the rounded score must exceed; a
	 * higher value needs a harder shake.
	 */
	@JavascriptInterface
	public void setSensorActivation(boolean active, int sensitivity)
	{
		reportingShake = active;
		shakeSensitivity = sensitivity;
	}

	/**
	 * Forgets the launch file here and in the activity, so the page will not reopen it.
	 */
	@JavascriptInterface
	public void clearOutLaunchFile()
	{
		launchFile = null;
		getActivity().clearLaunchFile();
	}

	@JavascriptInterface
	public boolean doesLaunchFileExist()
	{
		boolean ret;
		if (launchFile != null)
		{
			Log.d("Web App Core", "Returning launch file exists!");
			ret = true;
		}
		else
		{
			Log.d("Web App Core", "Returning launch file DOES NOT exist!");
			ret = false;
		}
		return ret;
	}

	/**
	 * Returns the launch file's text, or an empty string when there is none, it is gone, or
	 * reading fails.
	 */
	@JavascriptInterface
	public String openLaunchFile()
	{
		String s = "";
		if(launchFile != null && launchFile.exists())
		{
			try
			{
				s = getStringFromFile(launchFile);
			}
			catch(Exception ex)
			{
			}
		}

		return s;
	}

	@JavascriptInterface
	public String getLaunchFileName()
	{
		String s = "";
		if(launchFile != null && launchFile.exists())
		{
			Log.d("Web App Core", "Returning launch file name: " + launchFile.getName());
			s = launchFile.getName();
		}

		return s;
	}

	/**
	 * Opens the activity's options menu.
	 */
	@JavascriptInterface
	public void toggleToolbar()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.openOptionsMenu();
			}
		});
	}

	/**
	 * Overwrites the launch file with the text in the default charset; nothing is written if the
	 * file is unset or no longer exists, and errors are only logged.
	 */
	@JavascriptInterface
	public void saveLaunchFile(String content)
	{
		if(launchFile != null && launchFile.exists())
		{
			try
			{
				FileOutputStream writer = new FileOutputStream(launchFile);
				writer.write(content.getBytes());
				writer.flush();
				writer.close();
			}
			catch (Exception ex)
			{
				Log.e(activity.getString(R.string.app_name), "File save error!");

				if (ex.getMessage() != null)
				{
					Log.e(activity.getString(R.string.app_name), ex.getMessage());
				}
			}
		}
	}

	@JavascriptInterface
	public void addToolbarItem(final String name, final String tag, final String icon, final boolean overflow)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.addToolbarItem(name, tag, icon, overflow);
			}
		});
	}

	@JavascriptInterface
	public void resetToolbar()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.resetToolbar();
			}
		});
	}

	/**
	 * Starts a new list for showNativeList; it must be called before addNativeListItem.
	 */
	@JavascriptInterface
	public void beginNativeListDump()
	{
		nativeListItems = new ArrayList<NativeListItem>();
	}

	/**
	 * Adds one row to the list begun by beginNativeListDump. Images starting with "http" or "data"
	 * are used as given, other values are taken as asset paths under html5/app, and null means no
	 * image.
	 */
	@JavascriptInterface
	public void addNativeListItem(String image, String title, String titleColor, String description, String status, String statusColor, String tag)
	{
		//prep the image url
		String img = null;
		if(image != null) {
				 if(image.startsWith("http") || image.startsWith("data"))
				 	 img = image;
			else img = "assets://html5/app/" + image;
		}

		NativeListItem nli = new NativeListItem(img, title, titleColor, description, status,statusColor, null, tag);
		// Remembered so overflow items can be attached to this row next.
		lastNativeListItem = nli;
		nativeListItems.add(nli);
	}

	/**
	 * Attaches an overflow entry to the row added most recently; before any row exists the call
	 * does nothing.
	 */
	@JavascriptInterface
	public void addOverflowToLastListItem(String pre, String post, String color, String icon)
	{
		if(lastNativeListItem != null)
		{

			//prep the image
			String img = null;
			// Overflow icons are always treated as asset paths, unlike row images.
			if (icon != null)  img = "assets://html5/app/" + icon;

			NativeListItemOverflow overflow = new NativeListItemOverflow(pre, post, color, img);
			lastNativeListItem.addOverflowItem(overflow);
		}
	}

	/**
	 * Shows the collected list in a dialog themed with the current colour, dark on TV. Selecting a
	 * row calls wacListCallback with that row's tag.
	 */
	@JavascriptInterface
	public void showNativeList(String title, String dismiss)
	{
		final Boolean useDark;
		if(getIsTvDevice()) useDark = true;
		else                useDark = false;

		final NativeListDialog nld = NativeListDialog.newInstance(title, dismiss, useDark, appTheme, false);

		//add our list
		nld.setList(nativeListItems);
		nld.setOnDialogOptionSelectedListener(new NativeListDialog.onDialogOptionSelectedListener()
		{
			@Override
			public void onDialogOptionSelected(NativeListItem nli)
			{
				final String tag = nli.getTag();
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The tag is inserted unquoted, so it must already be a valid JavaScript
						// expression, for example 3 or 'item3'.
						activity.loadUrlToWebview("javascript:wacListCallback(" + tag +");");
					}
				});
			}
		});

		nld.show(activity.getSupportFragmentManager(), "dialog");
	}

	@JavascriptInterface
	public String getExternalParameter()
	{
		return activity.getExternalParameter();
	}

	@JavascriptInterface
	public String getWacVersion()
	{
		return activity.getString(R.string.web_app_core);
	}

	/**
	 * Plays html5/app/audio/midi/<name>.mid once, replacing any current tune, when the activity
	 * has music focus. The page hears wacMidiPlaybackComplete() when it ends.
	 */
	@JavascriptInterface
	public void playMidi(final String audioURL)
	{
		activity.gainMusicFocus();

		if(activity.getHadAudioFocus())
		{
			String audioFileName = audioURL + ".mid";
			String audioAssetUrl = "html5/app/audio/midi/" + audioFileName;

			try
			{
				// a tune still playing gives way to the new one
				if (midiMediaPlayer != null)
					midiMediaPlayer.release();
				midiMediaPlayer = new MediaPlayer();
				AssetFileDescriptor afd = activity.getAssets().openFd(audioAssetUrl);
				midiMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				midiMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared (MediaPlayer mp)
					{
						mp.start();
					}
				});

				// Fires on natural completion only; stopMidi sends the same callback itself.
				midiMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						//the player is no longer playing -- callback
						activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
							}
						});
					}
				});

				midiMediaPlayer.prepareAsync();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Releases focus and the midi player, and always reports wacMidiPlaybackComplete(), even if
	 * nothing was playing.
	 */
	@JavascriptInterface
	public void stopMidi()
	{
		activity.loseAudioFocus();
		if (midiMediaPlayer != null)
		{
			try
			{
				midiMediaPlayer.stop();
			}catch(Exception ex){ /*just in case*/ }
			midiMediaPlayer.release();
			midiMediaPlayer = null;
		}

		//also report a music finished call as this originates from WAC - Android interface.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.loadUrlToWebview("javascript:wacMidiPlaybackComplete();");
			}
		});
	}

	/**
	 * Asks the launcher to add a home-screen shortcut that opens WebAppActivity, using an asset
	 * icon when it loads and the app icon otherwise.
	 */
	@JavascriptInterface
	public void createShortcut(String title, String launchParm, String icon)
	{
		Intent sci = new Intent(activity, WebAppActivity.class);
		sci.setAction(Intent.ACTION_MAIN);

		Intent shortcutintent = new Intent();
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		// Null when the asset cannot be read or decoded, which selects the launcher-icon fallback.
		Bitmap fileIcon = getAssetIcon(icon);
		if(fileIcon == null)
		{
			Parcelable icn = Intent.ShortcutIconResource.fromContext(activity,R.mipmap.ic_launcher);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icn);
			Log.d("Web App Core", "using normal icon");
		}
		else
		{
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, fileIcon);
		}

		// The launch parameter travels as the wac_shortcut_intent extra on the activity intent,
		// for the activity to read when the shortcut is used.
		sci.putExtra("wac_shortcut_intent", launchParm);
		// This legacy broadcast action is handled only by launchers that support it; nothing
		// reports success or failure.
		shortcutintent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sci);

		activity.sendBroadcast(shortcutintent);
	}

	/**
	 * Loads an asset under html5/app and scales it to the platform's app icon size; any error
	 * returns null.
	 */
	private Bitmap getAssetIcon(String filename)
	{
		AssetManager assets = activity.getAssets();
		try
		{
			String assetPath = "html5/app/"+filename;
			Log.d("Web App Core", assetPath);
			InputStream inputStream = assets.open(assetPath);
			if (inputStream != null)
			{
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				Log.d("Web App Core", "bitmap current: " + bitmap.getWidth());
				if (bitmap != null)
				{
					int size = (int) activity.getResources().getDimension(android.R.dimen.app_icon_size);
					Log.d("Web App Core", "bitmap size: " + size);
					// Scales to a square, so non-square images are stretched.
					Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
					Log.d("Web App Core", "bitmap new: " + smallerBitmap.getWidth());
					return smallerBitmap;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts setting an mp3 asset as ringtone or notification sound. The flow may stop for storage
	 * permission and for the write-settings screen, resuming through onRequestPermissionsResult
	 * and onActivityResult, so the sound name is stored first.
	 */
	@JavascriptInterface
	public void setRingtone(String audioURL)
	{
		pendingRingtoneRaw = audioURL;

		//record this so we can act on it later
		String audioFileName = audioURL + ".mp3";
		pendingRingtoneFile = "html5/app/audio/mp3/" + audioFileName;

		//API23 modify system setting permission check
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			getWriteSettingsPermission();
		}
		else
		{
			// Storage permission is needed because the sound is copied to shared external storage
			// before it is registered.
			int permissionCheck = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(permissionCheck == PackageManager.PERMISSION_GRANTED)
			{
				getWriteSettingsPermission();
			}
			else
			{
				activity.requestPermissions(new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
			}
		}
	}

	/**
	 * Android 6 and later need the user to allow this app to modify system settings before the
	 * default ringtone can change; without it the settings screen opens and onActivityResult
	 * resumes the flow.
	 */
	private void getWriteSettingsPermission()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			seeIfAskForRingtoneType();
		}
		else
		{
			boolean permission = Settings.System.canWrite(activity);

			if(permission)
			{
				seeIfAskForRingtoneType();
			}
			else
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + activity.getPackageName()));
				activity.startActivityForResult(intent, PERMISSION_REQUEST_STORAGE_FOR_RINGTONE);
			}
		}
	}

	/**
	 * Devices with no phone radio have no ringtone to set, so they go straight to the notification
	 * sound; otherwise the user chooses.
	 */
	private void seeIfAskForRingtoneType()
	{
		if(telephonyManager == null)
		{
			askForRingtoneType();
		}
		else
		{
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				saveRingtoneFile(RingtoneManager.TYPE_NOTIFICATION);
			else
				askForRingtoneType();
		}
	}

	/**
	 * The choice dialog is titled with the sound name. Dismissing it chooses nothing and ends the
	 * flow.
	 */
	private void askForRingtoneType()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Do you want to set the sound as a Ringtone or Notification?");
		builder.setTitle(pendingRingtoneRaw);

		builder.setPositiveButton("Ringtone", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						saveRingtoneFile(RingtoneManager.TYPE_RINGTONE);
					}
				});

				dialog.dismiss();
			}
		});

		builder.setNegativeButton("Notification", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						saveRingtoneFile(RingtoneManager.TYPE_NOTIFICATION);
					}
				});

				dialog.dismiss();
			}
		});

		AlertDialog ad = builder.create();
		ad.setCancelable(true);
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}

	/**
	 * Copies the pending asset to <external storage>/<app name>/<sound>.mp3, registers it in
	 * MediaStore and makes it the default sound for the given type.
	 */
	private void saveRingtoneFile(int type)
	{
		String filename = Environment.getExternalStorageDirectory().toString() + File.separator + activity.getString(R.string.app_name)+ File.separator + pendingRingtoneRaw + ".mp3";
		File newSoundFile = new File(filename);
		newSoundFile.getParentFile().mkdirs();
		try
		{
			AssetManager assets = activity.getAssets();
			InputStream ins = assets.open(pendingRingtoneFile);
			byte[] buffer = new byte[ins.available()];
			// The buffer is sized from available() and filled with a single read.
			ins.read(buffer);
			ins.close();

			FileOutputStream fos = new FileOutputStream(filename);
			fos.write(buffer);
			fos.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			showAlert(activity.getString(R.string.app_name) + " was unable to save the sound.");
			return;
		}

		ContentResolver mCr = activity.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, pendingRingtoneRaw);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
		values.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
		// All three flags are set, so the sound shows up in the ringtone, notification and alarm
		// pickers whichever type was chosen.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		//Insert it into the database
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
		// The insert result is the URI used for the default sound; a failed insert leads to the
		// setting step and its fallback alert.
		Uri newUri = mCr.insert(uri, values);

		try
		{
			// Needs the write-settings permission; if it throws, the sound stays in the media
			// library and the user is told to set it manually.
			RingtoneManager.setActualDefaultRingtoneUri(activity, type, newUri);

			if(type == RingtoneManager.TYPE_NOTIFICATION)
				showToast("Notification Set!", null, null);
			else
				showToast("Ringtone Set!", null, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			showAlert("Sound has been added to your notification library, but " + activity.getString(R.string.app_name) + " was unable to set it as the default sound.  You may have to change it manually in system settings.");
		}
	}

	/**
	 * Plays one instance per sound name: the first call loads and starts it, and later calls while
	 * it exists restart it from the beginning. When it ends or is stopped the player is released
	 * and the page gets wacSoundInstanceDone('<name>').
	 */
	@JavascriptInterface
	public void playAudio(final String audioURL)
	{
		try
		{
			//if this is not in our audio array, then load the audio
			if(!instanceEffectArray.containsKey(audioURL))
			{
				String audioFileName = audioURL + ".mp3";
				String audioAssetUrl = "html5/app/audio/mp3/" + audioFileName;
				AssetFileDescriptor afd = activity.getAssets().openFd(audioAssetUrl);
				final MediaPlayer tmpPlayer = new MediaPlayer();
				tmpPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();

				tmpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					public void onPrepared (MediaPlayer mp)
					{
						mp.start();
					}
				});

				//kill off the media player
				tmpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						if (mp.isPlaying())
						{
							mp.stop();
						}

						// Completion removes the entry, so the next call for this name loads a
						// fresh player.
						handleStopForInstancePlayer(mp);
					}
				});

				tmpPlayer.prepareAsync();

				//add our player to the array
				instanceEffectArray.put(audioURL, tmpPlayer);
			}
			else //have the player on hand, simply play it again
			{
				// A call while the player is still preparing reaches this branch and calls start
				// on it early; the exception is caught.
				if (instanceEffectArray.get(audioURL).isPlaying() || instanceEffectArray.get(audioURL).isLooping())
				{
					instanceEffectArray.get(audioURL).seekTo(0);
				}

				instanceEffectArray.get(audioURL).start();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the map entry by identity (==), resets and releases the player, removes it and
	 * notifies the page. A player no longer in the map is ignored, so a second call for the same
	 * player does nothing.
	 */
	private void handleStopForInstancePlayer(MediaPlayer mp)
	{
		//find which player we are referring to
		String ourKey = null;
		for (String key : instanceEffectArray.keySet())
		{
			if(instanceEffectArray.get(key) == mp)
			{
				// Release happens while iterating, but the map is only changed after the loop
				// ends, avoiding a concurrent modification.
				mp.reset();
				mp.release();
				ourKey = key;
				break;
			}
		}

		if(ourKey != null)
		{
			//remove our player
			instanceEffectArray.remove(ourKey);

			//tell the web app this sound is done
			sendSoundEnd(ourKey);
		}
	}

	@JavascriptInterface
	public void stopAudio(String audioUrl)
	{
		if(instanceEffectArray.containsKey(audioUrl))
		{
			if(instanceEffectArray.get(audioUrl).isPlaying())
			{
				instanceEffectArray.get(audioUrl).stop();
			}

			handleStopForInstancePlayer(instanceEffectArray.get(audioUrl)); //handle cleanup -- if it had no prior callback, this will catch it
		}
	}

	private void sendSoundEnd(final String key)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The key is placed inside single quotes without escaping, so sound names must not
				// contain quotes.
				activity.loadUrlToWebview("javascript:wacSoundInstanceDone('"+key+"');");
			}
		});
	}

	/**
	 * Set by onRewarded and read when the ad closes; showRewardedVideo and sendRewardDone both
	 * clear it so each viewing is judged on its own.
	 */
	private boolean rewardWatched = false;

	/**
	 * Only the reward and close events matter: a reward marks the viewing as earned, and closing
	 * reports the result and loads the next ad.
	 */
	private RewardedVideoAdListener rewardedVideoListener = new RewardedVideoAdListener()
	{
		@Override
		public void onRewardedVideoAdLoaded() {}

		@Override
		public void onRewardedVideoAdOpened() {}

		@Override
		public void onRewardedVideoStarted() {}

		@Override
		public void onRewardedVideoAdClosed()
		{
			sendRewardDone();
		}

		@Override
		public void onRewarded(RewardItem rewardItem)
		{
			rewardWatched = true;
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {}

		@Override
		public void onRewardedVideoAdFailedToLoad(int i) {}
	};

	/**
	 * Tells the page whether the user earned the reward, clears the flag and loads the next ad
	 * unless the ad unit is "0".
	 */
	private void sendRewardDone()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(rewardWatched)
				{
					activity.loadUrlToWebview("javascript:wacRewardDone(true);");
				}
				else
				{
					activity.loadUrlToWebview("javascript:wacRewardDone(false);");
				}

				rewardWatched = false;

				String admobRewarded = activity.getString(R.string.admob_rewarded);
				if(!admobRewarded.contentEquals("0"))
				{
					mAd.loadAd(admobRewarded, new AdRequest.Builder().build());
				}
			}
		});
	}

	/**
	 * Null when rewarded ads are disabled or on TV, which showRewardedVideo and onDestroy check
	 * before use.
	 */
	private RewardedVideoAd mAd;
	/**
	 * Shows the loaded ad or, when none is ready, a toast; the result arrives later through
	 * wacRewardDone.
	 */
	@JavascriptInterface
	public void showRewardedVideo()
	{
		rewardWatched = false;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(mAd == null || !mAd.isLoaded())
				{
					showToast("No video available.", null, null);
				}
				else
				{
					mAd.show();
				}
			}
		});
	}

	/**
	 * Decodes the page's base64 PNG off the UI thread, flattens it onto white and, on the UI
	 * thread, saves it to Pictures/<app name>, tells the media scanner, and optionally shares it.
	 */
	private class saveImageTask extends AsyncTask<String, Void, Bitmap>
	{
		private String fileData;

		@Override
		protected Bitmap doInBackground(String... params)
		{
			fileData = params[0];
			// Strips the data URL prefix so only the base64 payload remains.
			fileData = fileData.replace("data:image/png;base64,","");
			// A '+' in base64 can arrive as a space after form-style decoding; turning spaces back
			// restores the payload.
			fileData = fileData.replace(" ","+"); //un-encode

			//convert the data to usable format
			InputStream stream = new ByteArrayInputStream(Base64.decode(fileData.getBytes(), Base64.DEFAULT));
			Bitmap bitmap = BitmapFactory.decodeStream(stream);

			// Drawing onto a white canvas turns transparent areas white in the saved PNG.
			Bitmap imageWithBG = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());  // Create a new image
			imageWithBG.eraseColor(Color.WHITE);  // Set its background to white
			Canvas canvas = new Canvas(imageWithBG);  // Create a canvas to draw onto the new image
			canvas.drawBitmap(bitmap, 0f, 0f, null);  // Draw our image to the newly created one
			bitmap.recycle();

			return imageWithBG;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			if (result != null)
			{
				// Saves under the shared external Pictures folder in a subfolder named after the
				// app, creating it when needed.
				File folder = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) +"/");
				if (!folder.exists()) {
					folder.mkdirs();
				}

				Date date = new Date ();
				String timestamp = String.valueOf (date.getTime ());
				// Millisecond timestamps keep names distinct, for example
				// capture_1500000000000.png.
				String filename = "capture_" + timestamp + ".png";

				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/"+filename));
					result.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				}
				catch (FileNotFoundException ex)
				{
					ex.printStackTrace();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}

				String[] filenames = new String[1];
				filenames[0] = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + activity.getString(R.string.app_name) + "/"+filename).getPath();

				try
				{
					// Scanning makes the new image show in gallery apps; failures are ignored
					// because the file is already saved.
					MediaScannerConnection.scanFile(activity, filenames, new String[]{"image/png"}, null);
				}
				catch(Exception ex){}

				//do we want to share after this?
				if(shareAfter)
				{
					// Cleared before sharing so a later save without sharing does not reuse the
					// old choice.
					shareAfter = false;

					if(activity.getFacebookLoginStatus())
					{
						activity.sharePictureToFacebook(result);
					}
					else
					{
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							Uri contentURI = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), new File(filenames[0]));
							shareIntent.putExtra(Intent.EXTRA_STREAM, contentURI);
						}
						else
						{
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + new File(filenames[0]).getAbsolutePath()));
						}

						shareIntent.setType("image/png");
						activity.startActivity(Intent.createChooser(shareIntent, "Share Image"));
					}
				}
			}
		}
	}

	private class AudioDownloadTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String audioFileUrl = params[0];
			String targetFileName = params[1];

			File output = new File(targetFileName);
			HttpRequest.get(audioFileUrl).receive(output);

			return null;
		}
	}
}
