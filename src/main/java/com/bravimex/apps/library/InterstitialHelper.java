package com.bravimex.apps.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

/**
 * Rotates through the configured interstitial networks. "1" is AdMob and "2" is Amazon, in that
 * order. An ID of "0" turns a network off.
 */
public class InterstitialHelper {

	private boolean randomRun = false;

	private com.google.android.gms.ads.InterstitialAd googleInterstitial;
	private InterstitialAd amazonInterstitial;

	private ArrayList<String> adOrder;

	private boolean mobfoxReady = false;
	private boolean amazonLoaded = false;

	private ProgressDialog interstitialLoading;

	private String admobId = "0";
	private String amazonId = "0";
	private String colorTvId = "0";
	private String apeMarketId = "0";

	private AppCompatActivity context;

	private String currentPlatform;

	private ArrayList<String> colorTvPlacements;

	private boolean showNoMessages;

	/**
	 * Loads a fresh Amazon ad after each dismissal so the next one is ready.
	 */
	class AmazonAdListener extends DefaultAdListener {
		@Override
		public void onAdDismissed(final Ad ad) {
			if (amazonInterstitial != null) {
				amazonInterstitial.loadAd();
			}

		}
	}

	/**
	 * Construct InterstitialHelper with optional Ad Unit IDs
	 *
	 * @param activity      activity
	 * @param platform      current platform
	 * @param googleMobKey  google mobile ad unit id
	 * @param colorTvKey    color tv id
	 * @param apeMarketKey  ape market id
	 *
	 */
	public InterstitialHelper(AppCompatActivity activity, String platform, String googleMobKey, String colorTvKey, String apeMarketKey) {

		this.context = activity;
		this.currentPlatform = platform;

		this.apeMarketId = apeMarketKey;

		if (colorTvKey != null) {
			this.colorTvId = colorTvKey;
		}

		if (googleMobKey != null) {
			this.admobId = googleMobKey;
		}

		// Runs before setAmazonId, so at this point the order can hold only AdMob.
		setUpAdOrder();
		colorTvPlacements = new ArrayList<>();

		showNoMessages = false;

	}

	/**
	 * setAmazonId - set amazon ads id and load an amazon interstitial
	 *
	 * @param amazonKey   amazon id key
	 */
	public void setAmazonId(String amazonKey) {
		// amazonKey must not be null, because setUpAdOrder calls contentEquals on it.
		this.amazonId = amazonKey;
		AdRegistration.setAppKey(this.amazonId);
		setUpAdOrder();
		amazonInterstitial = new InterstitialAd(this.context);
		amazonInterstitial.setListener(new AmazonAdListener());
		amazonInterstitial.loadAd();
	}

	/**
	 * onCreate -  time to load the ads
	 */
	public void onCreate() {
		// Must run before showInterstitial whenever an AdMob ID is set, because showAdmob
		// dereferences googleInterstitial.
		if (!admobId.contentEquals("0")) {
			googleInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
			googleInterstitial.setAdUnitId(admobId);
			googleInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// Closing an ad preloads the next one and refills the order, so the rotation
					// restarts from AdMob.
					requestNewGoogleAd();
					super.onAdClosed();
					setUpAdOrder();
				}
			});
			requestNewGoogleAd();
		}
	}

	/**
	 * requestNewGoogleAd - load a new AdMob interstitial
	 */
	private void requestNewGoogleAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		googleInterstitial.loadAd(adRequest);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/**
	 * onBackPressed - back press is never consumed
	 *
	 * @return always false
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * setUpAdOrder - reset orders
	 */
	private void setUpAdOrder() {
		this.adOrder = new ArrayList<>();

		if (!admobId.contentEquals("0")) {
			adOrder.add("1");
		}

		if (!amazonId.contentEquals("0")) {
			adOrder.add("2");
		}
	}

	/**
	 * showTvInterstitial - show the Ape Apps TV ad dialog
	 */
	public void showTvInterstitial() {

		ApeAppsTvAdDialogFragment aatvad = ApeAppsTvAdDialogFragment.newInstance(this.apeMarketId, this.currentPlatform);
		aatvad.show(this.context.getSupportFragmentManager(), "dialog");

	}

	/**
	 * showInterstitial - show the next interstitial in the order
	 */
	public void showInterstitial() {
		showNextInterstitial();
	}

	/**
	 * showNextInterstitial - show the next ad in the order
	 */
	private void showNextInterstitial() {
		if (interstitialLoading != null) {
			interstitialLoading.dismiss();
			interstitialLoading = null;
		}
		// The dialog shows only when enabled and not during the random chance. The order is
		// refilled only in that branch.
		if (adOrder.size() == 0) {
			if ((!this.randomRun) && (this.showNoMessages)) {
				MessageWindow.showMessageAction(context,
						false,
						"0",
						context.getString(R.string.interstitial_helper_no_messages),
						context.getString(R.string.interstitial_helper_no_messages_info),
						context.getString(R.string.dialog_ok_option),
						"0");
				setUpAdOrder();
			}
		} else {
			// Entries are consumed from the front, one per call.
			String currentAd = adOrder.get(0);
			adOrder.remove(0);

			if (currentAd.contentEquals("1")) {
				showAdmob();
			}
			if (currentAd.contentEquals("2")) {
				showAmazon();
			}

		}
	}

	/**
	 * showAmazon - show the amazon interstitial if it is ready
	 */
	private void showAmazon() {
		// If the ad is not ready, nothing shows and the entry is still consumed. This does not
		// fall through to another network.
		if (amazonInterstitial.isReady()) {
			amazonInterstitial.showAd();
		}

	}

	/**
	 * showAdmob -  show admob or next order
	 */
	private void showAdmob() {
		if (googleInterstitial.isLoaded()) {
			googleInterstitial.show();
		} else {
			// Recursion is bounded by the order's length, because each call removes one entry.
			showNextInterstitial();
		}
	}

	/**
	 * setShowNoMessages - set to show The no messages alert
	 *
	 * @param value boolean used to show
	 */
	public void setShowNoMessages(final Boolean value) {
		this.showNoMessages = value;
	}

	/**
	 * chanceToShowOneTimeNonAdmobInterstitial - chances a non admob interstitial showing
	 */
	public void chanceToShowOneTimeNonAdmobInterstitial() {
		SharedPreferences prefs = context.getSharedPreferences("ih_prefs", Activity.MODE_PRIVATE);
		// After markInterstitialAsShown has stored the flag, the chance never runs again.
		boolean timeGift = prefs.getBoolean("interstitial_shown", false);
		if (!timeGift) {
			// (int)(Math.random() * 99) is 0..98, so i is 1..99. Then i <= 30 hits 30 of 99
			// values, about 30%.
			int i = (int) (Math.random() * 99) + 1;
			if (i <= 30) {
				// Suppresses the "no messages" dialog for this attempt only.
				randomRun = true;
				showNextInterstitial();
				randomRun = false;
			}
		}
	}

	/**
	 * markInterstitialAsShown - marks as shown
	 */
	public void markInterstitialAsShown() {

		SharedPreferences prefs = context.getSharedPreferences("ih_prefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("interstitial_shown", true);
		editor.apply();

	}
}
