/*
 * Connects a game to an HTTP score server and, when the platform is "2" and a Play Games id is
 * set, also to Google Play Games, choosing on each call which of the two handles scores and
 * achievements. The constructor loads the saved username. When the stored version differs from the
 * app version, it also starts a background task that copies leaderboard and achievement metadata
 * from the server into the "aa_scores" preferences. Later calls read those keys to map local ids
 * to Play Games ids and to count achievement progress. Server calls run as AsyncTasks that do
 * network I/O in doInBackground and touch views or dialogs in onPostExecute. The host activity
 * forwards onStart, onStop and activity results so the Play Games connection and the
 * googlePlaySignedIn flag stay in step.
 */
package com.bravimex.apps.hslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class is its own connection callback, so onConnected, onConnectionFailed, onStop and
 * gPlaySignOut are the places that set or clear googlePlaySignedIn.
 */
@SuppressWarnings("deprecation")
public class ApeAppsHighScores implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request codes used with startActivityForResult and with the sign-in error helper;
	 * activityResult expects the result code of a GOOGLE_PLAY_GAMES_RESPONSE request.
	 */
	public static final int GOOGLE_PLAY_GAMES_RESPONSE = 114,
			GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES = 115,
			GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS = 116;

	private Activity activity;
	/**
	 * Sent as the "g" form or query field in every server request this class makes.
	 */
	private String gameId = "0";
	private String currentPlatform, appVersion, gPlayGameId, username;
	/**
	 * submitScoreAfterName, pendingMode and pendingScore hold a score that was submitted before a
	 * username existed; the Save button in changeUsername resubmits it and then clears the flag.
	 */
	private boolean submitScoreAfterName = false;
	private String pendingMode = "0";
	private String pendingScore = "0";
	private SharedPreferences appPreferences;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set only by onConnected and cleared by failure, stop and sign-out; every choice between Play
	 * Games and the server checks it together with the platform.
	 */
	private boolean googlePlaySignedIn = false;
	/**
	 * Each server request appends an f query value to this base, and some add g for the game id.
	 */
	private String scoreApiUrl = "https://scores.example/highscores/app_resource.php";
	/**
	 * When true, both list adapters draw their row text in white.
	 */
	private boolean isTvDevice = false;

	public ApeAppsHighScores(Activity hostActivity, String platform,
			String version, String game, String playGame, boolean tv) {

		activity = hostActivity;
		gameId = game;
		currentPlatform = platform;
		appVersion = version;
		gPlayGameId = playGame;
		isTvDevice = tv;

		// All persisted state for this class is in the "aa_scores" preferences file.
		appPreferences = activity.getSharedPreferences("aa_scores", Context.MODE_PRIVATE);
		// "no name" is the marker for an unset username; changeUsername and submitScore compare
		// against it.
		username = appPreferences.getString("hs_username", "no name");

		String lastUpdatedVersion = appPreferences.getString(
				"hs_last_updated_version", "0");

		// The refresh runs only when the stored version differs. The updater stores the app
		// version on success and resets it to "0" on failure, so a failed fetch is retried the
		// next time this class is constructed.
		if (!lastUpdatedVersion.contentEquals(appVersion))
			new leaderboardReferenceUpdater().execute();

		// The client is built only under this condition, and gplaySignIn and gPlaySignOut check
		// the same condition before using it; otherwise mGoogleApiClient stays null.
		if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
			// Requests the Plus login and Games scopes and routes connection events back to this
			// object.
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API)
					.addScope(Games.SCOPE_GAMES).build();
		}

	}

	/**
	 * Returns Google Play Games API connections if available.
	 */
	public GoogleApiClient getGoogleClient() {
		return mGoogleApiClient;
	}

	/**
	 * Returns the user's high scores username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Used to maintain active Google Play Games autologin.
	 */
	public void onStart() {
		if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
			// hs_gplay_logged is persisted. onConnected sets it and only gPlaySignOut clears it,
			// so a user who signed in once is reconnected on each start.
			boolean playgames_logged = appPreferences
					.getBoolean("hs_gplay_logged", false);
			if (playgames_logged)
				this.gplaySignIn();
		}

	}

	/**
	 * Used to maintain Google Play Games autologin.
	 */
	public void onStop() {
		// Disconnects but leaves hs_gplay_logged set, so the next onStart reconnects
		// automatically.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
			googlePlaySignedIn = false;
		}

	}

	/**
	 * Used by gPlaySignIn for activity return confirmation.
	 * 
	 * @param resultCode
	 * 
	 * @category Google Play Services
	 */
	public void activityResult(int resultCode) {
		// A successful resolution retries the connection; any other result code shows the sign-in
		// failure dialog.
		if (resultCode == Activity.RESULT_OK) {
			gplaySignIn();
		} else {
			BaseGameUtils.showActivityResultError(activity,
					GOOGLE_PLAY_GAMES_RESPONSE, resultCode,
					R.string.signin_failure);
		}
	}

	/**
	 * Returns Boolean status of User signedIn to Play Games.
	 * 
	 * @category Google Play Games
	 */
	public boolean getGplaySignIn() {
		// Reports the persisted preference, not the live connection, so it can be true while
		// disconnected, for example between onStop and the next onConnected.
		return appPreferences.getBoolean("hs_gplay_logged", false);
	}

	/**
	 * Sign in to Google Play Games.
	 * 
	 * @category Google Play Games
	 */
	public void gplaySignIn() {
		// connect returns at once; googlePlaySignedIn becomes true only when onConnected runs
		// later.
		if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0"))
			mGoogleApiClient.connect();
	}

	public void gPlaySignOut() {
		if (currentPlatform.contentEquals("2") && !gPlayGameId.contentEquals("0")) {
			mGoogleApiClient.disconnect();
			googlePlaySignedIn = false;
			// Clearing the stored flag stops onStart from reconnecting on later launches.
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putBoolean("hs_gplay_logged", false);
			editor.apply();
		}
	}

	/**
	 * Open User interface for choosing a username.
	 */
	public void changeUsername() {
		AlertDialog.Builder userdata = new AlertDialog.Builder(activity);
		userdata.setTitle("Set Username");
		userdata.setMessage("Choose a username for the High Scores server.");
		final EditText input = new EditText(activity);
		// Prefills the field only with a real name, so the "no name" marker is never offered as
		// text.
		if (username.length() > 0 && !username.contentEquals("no name"))
			input.setText(username);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint("username");
		userdata.setView(input);
		userdata.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String data = input.getText().toString().trim();
						// Input that is empty after trimming saves nothing, so the stored name is
						// never blank.
						if (data.length() == 0)
							return;
						username = data;
						SharedPreferences.Editor editor = appPreferences.edit();
						editor.putString("hs_username", data);
						editor.apply();
						dialog.dismiss();

						// Finishes the submission that submitScore deferred, using the mode and
						// score it stored when it set the flag.
						if (submitScoreAfterName) {
							submitScore(pendingMode, pendingScore);
						}

						submitScoreAfterName = false;
					}
				});
		userdata.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		AlertDialog ad = userdata.create();
		// With both settings off, the dialog closes only through its buttons, not through the back
		// key or a touch outside.
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.show();
	}

	/**
	 * View High Scores. When signed in to Google Play, launch the Play Games
	 * leaderboard. Otherwise, launch high score listing from API.
	 * 
	 * @category Google Play Games
	 */
	public void viewHighScores(String mode) {
		// Play Games handles the leaderboard only while connected on platform "2"; otherwise the
		// server listing is fetched.
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			Log.d("ApeAppsHighScores", "Launching Google Play High Scores...");
			activity.startActivityForResult(Games.Leaderboards
					.getLeaderboardIntent(mGoogleApiClient,
							getLeaderboardReference(mode)),
					GOOGLE_PLAY_GAMES_VIEW_HIGH_SCORES);
		} else {
			ListView readout = new ListView(activity);
			// Passes the list to fill, the mode, and "0" as the i field; scoresFetcher opens the
			// dialog only if the request succeeds.
			new scoresFetcher().execute(readout, mode, "0");
		}
	}

	/**
	 * View Achievements. When signed in to Google Play, launch the Play Games
	 * achievements. Otherwise, launch achievement listing from API.
	 * 
	 * @category Google Play Games
	 */
	public void viewAchievements() {
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			Log.d("ApeAppsHighScores", "Launching Google Play Achievements...");
			activity.startActivityForResult(Games.Achievements
					.getAchievementsIntent(mGoogleApiClient),
					GOOGLE_PLAY_GAMES_VIEW_ACHIEVEMENTS);
		} else {
			new showNativeAchievements().execute();
		}
	}

	/**
	 * Submit achievement to Google Play, or unlock it locally, as appropriate.
	 * 
	 * @category Google Play Games
	 */
	public void submitAchievement(String id, int increment) {
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			Log.d("ApeAppsHighScores",
					"Submitting achievement to Google Play...");
			// Online, a positive increment advances an incremental achievement by that amount, and
			// zero or less unlocks it outright. The local path ignores the amount and counts each
			// call as one step.
			if (increment > 0)
				Games.Achievements.increment(mGoogleApiClient,
						getAchievementReference(id), increment);
			else
				Games.Achievements.unlock(mGoogleApiClient,
						getAchievementReference(id));
		} else {
			unlockNativeAchievement(id);
		}
	}

	/**
	 * Submit score to online API or Google Play, as appropriate.
	 * 
	 * @category Google Play Games
	 */
	public void submitScore(String mode, String score) {
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			Log.d("ApeAppsHighScores", "Submitting score to Google Play...");
			// Long.parseLong throws NumberFormatException if the score string is not a whole
			// number.
			Games.Leaderboards.submitScore(mGoogleApiClient,
					getLeaderboardReference(mode), Long.parseLong(score));
		} else {
			// Without a real name, the score is parked in the pending fields and the name dialog
			// opens; saving a name submits it.
			if (username.length() == 0 || username.contentEquals("no name")) {
				submitScoreAfterName = true;
				pendingMode = mode;
				pendingScore = score;
				changeUsername();
			} else {
				new scoreSubmitter().execute(mode, score);
			}
		}
	}

	/**
	 * Maps a local mode id to the Play Games leaderboard id that leaderboardReferenceUpdater
	 * cached; for example, mode "3" reads hs_leaderboard_3_gplay. When not signed in, the id is
	 * returned unchanged, and a mode with no cached entry yields "no name".
	 */
	private String getLeaderboardReference(String mode) {
		String returnMode = mode;
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			returnMode = appPreferences.getString("hs_leaderboard_" + mode
					+ "_gplay", "no name");
		}

		return returnMode;
	}

	/**
	 * Same mapping for achievements, reading hs_trophy_<id>_gplay while signed in and returning
	 * the id unchanged otherwise.
	 */
	private String getAchievementReference(String id) {
		String returnMode = id;
		if (currentPlatform.contentEquals("2") && googlePlaySignedIn) {
			returnMode = appPreferences.getString("hs_trophy_" + id
					+ "_gplay", "no name");
		}

		return returnMode;
	}

	/**
	 * Builds a form body by URL-encoding each key and value as UTF-8 and joining the pairs with
	 * "&" in list order. For example, (g,12),(m,a b) gives g=12&m=a+b, and an empty list gives an
	 * empty string. A pair holding a non-String value throws ClassCastException.
	 */
	private String getQuery(List<Pair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Pair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Retrieve and display today's top score for a game mode.
	 * 
	 * @param readout
	 *            TextView where display is to be rendered.
	 * @param mode
	 *            Identifier of the game mode.
	 * @category API Retrieval
	 */
	public void dailyTopScoreDisplay(TextView readout, String mode) {
		// Arguments go in the order mode, then view, matching how fetchDailyTopScore reads
		// params[0] and params[1].
		new fetchDailyTopScore().execute(mode, readout);
	}

	/**
	 * Retrieve and display games played total.
	 * 
	 * @param readout
	 *            TextView where display is to be rendered.
	 * @category API Retrieval
	 */
	public void gamesPlayedDisplay(TextView readout) {
		// The view is passed as the only task parameter, and fetchGamesPlayed fills it once the
		// count arrives.
		new fetchGamesPlayed().execute(readout);
	}

	/**
	 * Retrieve and display newsfeed.
	 * 
	 * @param readout
	 *            TextView where display is to be rendered.
	 * @category API Retrieval
	 */
	public void fetchNewsFeed(TextView readout) {
		new newsFeedFetcher().execute(readout);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("ApeAppsHighScores", "gPlay Connection Failed: "
				+ result.toString());
		// The helper may start a resolution activity whose result comes back under
		// GOOGLE_PLAY_GAMES_RESPONSE; only when it returns false is the flag cleared here.
		if (!BaseGameUtils.resolveConnectionFailure(activity, mGoogleApiClient,
				result, GOOGLE_PLAY_GAMES_RESPONSE, R.string.unknown_error)) {
			googlePlaySignedIn = false;
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The live flag and the persisted one are set together; the persisted one drives autologin
		// in onStart.
		googlePlaySignedIn = true;
		Log.d("ApeAppsHighScores", "Signed in to Google Play.");
		SharedPreferences.Editor editor = appPreferences.edit();
		editor.putBoolean("hs_gplay_logged", true);
		editor.apply();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("ApeAppsHighScores", "gPlay Connection Suspended: " + cause);
		// Asks for a new connection right after a suspension, without waiting for the next
		// onStart.
		gplaySignIn();
	}

	/**
	 * Unlock an achievement locally. Achievements with a counter only unlock
	 * once their stored progress reaches the counter.
	 */
	@SuppressLint("SimpleDateFormat")
	private void unlockNativeAchievement(String id) {
		Log.d("boosh trophy unlock", "unlocking trophy: " + id);
		// The unlocked flag lives at hs_achievement_<id>unlocked, with no underscore before
		// "unlocked"; the same key shape is used when writing below and when reading in
		// showNativeAchievements.
		boolean unlocked = appPreferences.getBoolean("hs_achievement_" + id
				+ "unlocked", false);
		// Once an achievement is unlocked, further calls change nothing, so progress stops
		// growing.
		if (!unlocked) {
			int progress = appPreferences.getInt("hs_trophy_" + id
					+ "_progress", 0);
			// The target count comes from the string that leaderboardReferenceUpdater cached, and
			// a missing entry counts as "0". A value that is not an integer makes parseInt throw.
			int counter = Integer.parseInt(appPreferences.getString(
					"hs_trophy_" + id + "_counter", "0"));
			SharedPreferences.Editor editor = appPreferences.edit();
			// With counter 3, the first two calls store progress 1 and 2 and return; the third
			// stores 3 and falls through to unlock. With counter 0, the first call unlocks.
			if (counter > 0) {
				progress++;
				editor.putInt("hs_trophy_" + id + "_progress", progress);
				if (progress < counter) {
					editor.apply();
					return;
				}
			}

			final String achievementName = appPreferences.getString(
					"hs_trophy_" + id + "_name", "achievement");
			Log.d("boosh trophy unlock", "name: " + achievementName);

			// The unlock date is stored as month/day/year text in the device time zone and shown
			// unchanged by the achievement adapter.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			Date now = new Date();
			String unlockDate = sdf.format(now);
			editor.putString("hs_achievement_" + id + "unlocked_date",
					unlockDate);
			editor.putBoolean("hs_achievement_" + id + "unlocked", true);
			// commit writes synchronously, so the progress, date and flag are on disk before the
			// toast appears.
			editor.commit();

			// runOnUiThread runs the given Runnable on the UI thread, which lets the toast show
			// even when this is called from elsewhere.
			activity.runOnUiThread(new Thread(new Runnable() {
				public void run() {
					Looper.myLooper();
					Toast.makeText(activity,
							"Achievement Unlocked:\n" + achievementName,
							Toast.LENGTH_LONG).show();
				}
			}));
		}
	}

	/**
	 * Renders NativeAchievement rows with name, description, icon and an optional progress bar;
	 * unlocked rows are drawn opaque and locked ones at half opacity.
	 */
	public class NativeAchievementAdapter extends BaseAdapter {
		private ArrayList<NativeAchievement> data;
		Context context;

		NativeAchievementAdapter(ArrayList<NativeAchievement> data,
				Context context) {
			this.data = data;
			this.context = context;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "NewApi", "InflateParams" })
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			// Recycled rows are reused as they are, so every field below is set on each call to
			// keep stale values from showing.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.native_achievement, null);
			}

			NativeAchievement ach = data.get(position);

			TextView tvName = (TextView) view
					.findViewById(R.id.hs_achievement_name);
			TextView tvDescription = (TextView) view
					.findViewById(R.id.hs_achievement_description);

			ImageView ivIcon = (ImageView) view
					.findViewById(R.id.hs_achievement_icon);

			ProgressBar pbProgress = (ProgressBar) view
					.findViewById(R.id.hs_achievement_progress);
			
			if (isTvDevice){
				tvName.setTextColor(Color.WHITE);
				tvDescription.setTextColor(Color.WHITE);
			}
			

			// A counter of 0 marks a one-step achievement, so no progress bar is shown; otherwise
			// the bar shows progress out of the counter.
			if (ach.achCounter == 0) {
				pbProgress.setVisibility(View.GONE);
			} else {
				pbProgress.setVisibility(View.VISIBLE);
				pbProgress.setMax(ach.achCounter);
				pbProgress.setProgress(ach.achProgress);
			}

			// An icon name containing ".png" is loaded from the server's game icon folder through
			// Universal Image Loader; any other value falls back to the bundled drawable.
			if (ach.achIcon.contains(".png"))
				ImageLoader.getInstance().displayImage(
						"http://scores.example/highscores/gameicons/"
								+ ach.achIcon, ivIcon);
			else
				ivIcon.setImageResource(R.drawable.hs_achievement);

			// View.setAlpha exists only from API 11, so older devices show locked and unlocked
			// rows alike.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (ach.achUnlocked)
					view.setAlpha(1.0f);
				else
					view.setAlpha(0.5f);
			}

			tvName.setText(ach.achName);

			if (ach.achUnlocked)
				tvDescription.setText(ach.achDescription + "\nUnlocked on "
						+ ach.achUnlockDate);
			else
				tvDescription.setText("LOCKED: " + ach.achDescription);

			return view;
		}
	}

	/**
	 * Plain holder that showNativeAchievements fills and NativeAchievementAdapter reads.
	 */
	private class NativeAchievement {
		public String achName, achDescription, achIcon, achUnlockDate;
		public int achCounter, achProgress;
		public boolean achUnlocked;
	}

	/**
	 * Fetches the achievement list from the server and combines each entry with the unlock flag,
	 * progress and date stored on this device, then shows them in a dialog.
	 */
	private class showNativeAchievements extends
			AsyncTask<Object, Void, ArrayList<NativeAchievement>> {

		@Override
		protected ArrayList<NativeAchievement> doInBackground(Object... params) {
			ArrayList<NativeAchievement> list = null;

			try {
				String updateURL = scoreApiUrl + "?f=7&g=" + gameId;
				URL url = new URL(updateURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				// Only the first line of the reply is parsed, so the whole JSON array has to sit
				// on one line.
				String line = in.readLine();
				JSONArray ja = new JSONArray(line);

				list = new ArrayList<NativeAchievement>();

				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);

					String gameMode = jo.getString("trophyid");
					String icon = jo.getString("trophyicon");
					String description = jo.getString("description");
					String name = jo.getString("trophyname");
					// The counter arrives as a string; a value that is not an integer throws and
					// discards the whole list.
					int counter = Integer.parseInt(jo.getString("counter"));

					boolean unlocked = appPreferences.getBoolean(
							"hs_achievement_" + gameMode + "unlocked", false);

					int progress = appPreferences.getInt("hs_trophy_"
							+ gameMode + "_progress", 0);

					String unlockedDate = "";
					// Only unlocked entries get a date, and a missing date key shows the word
					// "Unlocked" instead.
					if (unlocked)
						unlockedDate = appPreferences.getString(
								"hs_achievement_" + gameMode + "unlocked_date",
								"Unlocked");
					NativeAchievement ach = new NativeAchievement();
					ach.achCounter = counter;
					ach.achDescription = description;
					ach.achIcon = icon;
					ach.achName = name;
					ach.achProgress = progress;
					ach.achUnlockDate = unlockedDate;
					ach.achUnlocked = unlocked;

					list.add(ach);
				}
				in.close();
				conn.disconnect();

			} catch (Exception e) {
				// Any exception, including one bad row, drops the partial list. The null check
				// keeps a null message out of the log call.
				if (e.getMessage() != null) {
					Log.e("ApeAppsHighScores", e.getMessage());
				}
				list = null;
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<NativeAchievement> result) {

			// A null result shows nothing, while an empty list still opens an empty dialog.
			if (result != null) {
				ListView lvScoresList = new ListView(activity);
				lvScoresList.setAdapter(new NativeAchievementAdapter(result,
						activity));
				AlertDialog.Builder listing = new AlertDialog.Builder(activity);
				listing.setTitle("Achievements");
				listing.setView(lvScoresList);
				listing.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

				listing.show();
			}
		}
	}

	/**
	 * Runs two GET requests in sequence, one for leaderboard metadata and one for achievement
	 * metadata. All keys go into a single editor that is applied only after both parse, so an
	 * exception in either request leaves the stored references untouched.
	 */
	private class leaderboardReferenceUpdater extends
			AsyncTask<Object, Void, String> {

		@Override
		protected String doInBackground(Object... params) {
			Log.d("AAHS", "Fetching achievements...");
			String response = "fail";
			SharedPreferences.Editor editor = appPreferences.edit();

			try {
				String updateURL = scoreApiUrl + "?f=8&g=" + gameId;
				URL url = new URL(updateURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line = in.readLine();
				JSONArray ja = new JSONArray(line);

				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);

					// Each mode produces four keys. For example, mode "1" writes
					// hs_leaderboard_1_gplay, _amazon, _icon and _name.
					String gameMode = jo.getString("gamemode");
					String gPlayMode = jo.getString("gplay_id");
					String amazonMode = jo.getString("amazon_id");
					String modeIcon = jo.getString("modeicon");
					String modeName = jo.getString("modename");

					editor.putString("hs_leaderboard_" + gameMode + "_gplay",
							gPlayMode);
					editor.putString("hs_leaderboard_" + gameMode + "_amazon",
							amazonMode);
					editor.putString("hs_leaderboard_" + gameMode + "_icon",
							modeIcon);
					editor.putString("hs_leaderboard_" + gameMode + "_name",
							modeName);
				}

				in.close();
				conn.disconnect();

				// FETCH ACHIEVEMENTS

				updateURL = scoreApiUrl + "?f=7&g=" + gameId;
				url = new URL(updateURL);
				conn = (HttpURLConnection) url.openConnection();
				in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				line = in.readLine();
				ja = new JSONArray(line);

				Log.d("boosh trophy", "parsing: " + line);

				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);

					String gameMode = jo.getString("trophyid");
					String gPlayMode = jo.getString("gplay_id");
					String amazonMode = jo.getString("amazon_id");
					String icon = jo.getString("trophyicon");
					String description = jo.getString("description");
					String name = jo.getString("trophyname");
					// The counter is stored as text, and unlockNativeAchievement parses it back to
					// an int.
					String counter = jo.getString("counter");

					Log.d("boosh trophy", gameMode + ": " + name);

					editor.putString("hs_trophy_" + gameMode + "_gplay",
							gPlayMode);
					editor.putString("hs_trophy_" + gameMode + "_amazon",
							amazonMode);
					editor.putString("hs_trophy_" + gameMode + "_icon", icon);
					editor.putString("hs_trophy_" + gameMode + "_name", name);
					editor.putString("hs_trophy_" + gameMode + "_description",
							description);
					editor.putString("hs_trophy_" + gameMode + "_counter",
							counter);
				}
				in.close();
				conn.disconnect();

				// The version is written in the same batch as the references, so it is recorded
				// only when everything else is.
				editor.putString("hs_last_updated_version", appVersion);
				editor.apply();
				response = "pass";
			} catch (Exception e) {
				response = "fail";
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// doInBackground always returns "pass" or "fail", so result is never null here.
			if (result.contentEquals("pass")) {
				Log.d("ApeAppsHighScores",
						"Leaderboard and Achievement Reference Updated Successfully.");
			} else {
				SharedPreferences.Editor editor = appPreferences.edit();
				// Resets the stored version, so the next construction retries the refresh.
				editor.putString("hs_last_updated_version", "0");
				editor.commit();
				Log.e("ApeAppsHighScores",
						"Leaderboard and Achievement Reference Update Failed!");
			}
		}
	}

	/**
	 * Posts g, m and i as a form body and expects a single line of name:score entries joined by
	 * "&". For example, "ann:120&bob:95" yields two rows. Entries without a colon are dropped, and
	 * text after a second colon is ignored.
	 */
	private class scoresFetcher extends AsyncTask<Object, Void, String> {

		private ListView lvScoresList;

		@Override
		protected String doInBackground(Object... params) {
			// The view travels through params and is kept in a field so onPostExecute can fill it
			// on the UI thread.
			lvScoresList = (ListView) params[0];
			String response = "fail";

			try {
				// construct the datagram
				String updateURL = scoreApiUrl + "?f=5";
				URL url = new URL(updateURL);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// POST with output enabled is what lets getOutputStream carry the encoded form
				// body.
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// add datagram info
				List<Pair> nameValuePairs = new ArrayList<Pair>();
				nameValuePairs.add(new Pair<String, String>("g", gameId));
				nameValuePairs
						.add(new Pair<String, String>("m", (String) params[1]));
				nameValuePairs
						.add(new Pair<String, String>("i", (String) params[2]));

				// urlencode the datagram
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(nameValuePairs));
				writer.flush();
				writer.close();
				os.close();

				conn.connect();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				response = in.readLine();
				in.close();
				conn.disconnect();
				// An empty body is a failure too.
				if (response == null)
					response = "fail";
			} catch (Exception e) {
				response = "fail";
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (activity != null && lvScoresList != null
					&& !result.contentEquals("fail")) {
				// Any reply other than "fail" is parsed, so a reply with no usable entries opens
				// an empty dialog.
				String[] scoreslist = result.split("&");
				ArrayList<NativeScore> theListing = new ArrayList<NativeScore>();
				for (String s : scoreslist) {

					String[] scoreParts = s.split(":");
					if (scoreParts.length > 1) {
						NativeScore ns = new NativeScore();
						ns.nsName = scoreParts[0].trim();
						ns.nsScore = scoreParts[1].trim();
						theListing.add(ns);
					}
				}
				lvScoresList.setAdapter(new ScoresAdapter(theListing, activity));
				AlertDialog.Builder listing = new AlertDialog.Builder(activity);
				listing.setTitle("High Scores");
				listing.setView(lvScoresList);
				listing.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

				listing.show();
			}
		}
	}

	/**
	 * Holds one parsed name and score pair from scoresFetcher.
	 */
	private class NativeScore {
		public String nsName, nsScore;
	}

	/**
	 * Renders NativeScore rows as a name and a score, both plain text.
	 */
	public class ScoresAdapter extends BaseAdapter {
		private ArrayList<NativeScore> data;
		Context context;

		ScoresAdapter(ArrayList<NativeScore> data, Context context) {
			this.data = data;
			this.context = context;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.native_score, null);
			}

			NativeScore ns = data.get(position);

			TextView tvName = (TextView) view.findViewById(R.id.hs_score_name);
			TextView tvScore = (TextView) view.findViewById(R.id.hs_score_value);

			if (isTvDevice){
				tvName.setTextColor(Color.WHITE);
				tvScore.setTextColor(Color.WHITE);
			}
			
			tvName.setText(ns.nsName);
			tvScore.setText(ns.nsScore);

			return view;
		}
	}

	/**
	 * Fetches one line of news text and shows the part before "###" as a looping marquee. If a
	 * part follows the marker, tapping the view opens it as a URL. For example, "New
	 * level###target" shows "New level" and opens "target".
	 */
	private class newsFeedFetcher extends AsyncTask<Object, Void, String> {

		private TextView readoutTextView;

		@Override
		protected String doInBackground(Object... params) {
			readoutTextView = (TextView) params[0];
			// The greeting is shown when the request fails or the body is empty.
			String response = "Welcome!  Aim for the top and try to get a high score!";
			try {
				URL url = new URL(
						"https://market.example/app_resources/title-newsfeed.php");
				URLConnection conn = url.openConnection();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line = in.readLine();
				in.close();
				if (line != null)
					response = line;
			} catch (Exception e) {
			}

			return response;
		}

		@Override
		protected void onPostExecute(final String result) {
			String readout = result;
			if (result.contains("###")) {
				readout = result.split("###")[0];
			}
			if (activity != null && readoutTextView != null) {
				readoutTextView.setText(readout);
				readoutTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// A repeat limit of -1 makes the marquee loop forever; setSelected below is what
				// starts it scrolling.
				readoutTextView.setMarqueeRepeatLimit(-1);
				readoutTextView.setMaxLines(1);
				readoutTextView.setFocusableInTouchMode(true);
				readoutTextView.setHorizontallyScrolling(true);
				readoutTextView.setSingleLine(true);
				readoutTextView.setSelected(true);
				// The tap listener is attached only when text follows the marker, so a plain
				// message is not clickable.
				if (result.split("###").length > 1) {
					readoutTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							String url = result.split("###")[1];
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							activity.startActivity(intent);

						}

					});
				}
			}
		}
	}

	/**
	 * Posts the game id and shows the single reply line after the "Global Levels Played" label; a
	 * failed request returns null and leaves the view unchanged.
	 */
	private class fetchGamesPlayed extends AsyncTask<Object, Void, String> {

		private TextView readoutTextView;

		@Override
		protected String doInBackground(Object... params) {
			readoutTextView = (TextView) params[0];
			String response = null;
			try {
				// construct the datagram
				String updateURL = scoreApiUrl + "?f=3";
				URL url = new URL(updateURL);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// add datagram info
				List<Pair> nameValuePairs = new ArrayList<Pair>();
				nameValuePairs.add(new Pair<String, String>("g", gameId));

				// urlencode the datagram
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(nameValuePairs));
				writer.flush();
				writer.close();
				os.close();

				conn.connect();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				response = in.readLine();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
			}

			// Exceptions are swallowed, so any network or I/O failure reaches onPostExecute as a
			// null result.
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && activity != null && readoutTextView != null) {
				readoutTextView.setText("Global Levels Played: " + result);
			}
		}
	}

	/**
	 * Posts the game id and mode and shows the reply with each "###" replaced by " - ", so
	 * "ann###120" becomes "Today's Top Score: ann - 120".
	 */
	private class fetchDailyTopScore extends AsyncTask<Object, Void, String> {

		private TextView readoutTextView;

		@Override
		protected String doInBackground(Object... params) {
			// The view is the second parameter here, after the mode, unlike the other fetchers,
			// which take it first.
			readoutTextView = (TextView) params[1];
			String response = null;
			try {
				// construct the datagram
				String updateURL = scoreApiUrl + "?f=2";
				URL url = new URL(updateURL);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// add datagram info
				List<Pair> nameValuePairs = new ArrayList<Pair>();
				nameValuePairs.add(new Pair<String, String>("g", gameId));
				nameValuePairs
						.add(new Pair<String, String>("m", (String) params[0]));

				// urlencode the datagram
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(nameValuePairs));
				writer.flush();
				writer.close();
				os.close();

				conn.connect();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				response = in.readLine();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && activity != null && readoutTextView != null) {
				readoutTextView.setText("Today's Top Score: "
						+ result.replace("###", " - "));
			}
		}
	}

	/**
	 * Posts g, m, s and the current username as a form body. The reply line is read and returned,
	 * and onPostExecute does nothing with it.
	 */
	private class scoreSubmitter extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("ApeAppsHighScores", "Submitting score to Sample Studio...");
			// Records the score being sent in the shared pending field; this runs on the
			// background thread.
			pendingScore = params[1];
			String response = null;
			try {
				// construct the datagram
				String updateURL = scoreApiUrl + "?f=6";
				URL url = new URL(updateURL);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// add datagram info
				List<Pair> nameValuePairs = new ArrayList<Pair>();
				nameValuePairs.add(new Pair<String, String>("g", gameId));
				nameValuePairs.add(new Pair<String, String>("m", params[0]));
				nameValuePairs.add(new Pair<String, String>("s", params[1]));
				// The username is read when the task runs, so a name saved just before the call is
				// the one sent.
				nameValuePairs.add(new Pair<String, String>("n", username));

				// urlencode the datagram
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(nameValuePairs));
				writer.flush();
				writer.close();
				os.close();

				conn.connect();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				response = in.readLine();
				in.close();
				conn.disconnect();
			} catch (Exception e) {
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
}
