package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Static helpers that check for the file manager package and open its save-as and picker screens
 * by explicit component name. Results come back to the calling activity's onActivityResult under
 * the request codes below.
 */
public class HeliosHelper {

	/**
	 * Request codes for startActivityForResult. Callers match them in onActivityResult, so they
	 * must differ from the host app's other request codes.
	 */
	public static final int REQUEST_FILEBROWSER_SAVE_AS = 9411;
	public static final int REQUEST_FILEBROWSER_FOLDER = 9412;
	public static final int REQUEST_FILEBROWSER_FILE = 9413;

	/**
	 * returns if the Helios File manager is installed on the device
	 *
	 * @return true if installed, false if not
	 */
	public static boolean isHeliosInstalled(Context context) {

		boolean isInstalledOnDevice = false;

		if (context == null) {
			return false;
		}

		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so the flag
			// is set only if the lookup succeeds. The empty catch leaves the result false.
			pm.getPackageInfo("com.bravimex.apps.filebrowser", PackageManager.GET_ACTIVITIES);
			isInstalledOnDevice = true;
		} catch (PackageManager.NameNotFoundException e) {

		}

		return isInstalledOnDevice;

	}

	/**
	 * shows a dialog asking the user to get the Helios File Manager for a feature that needs it
	 *
	 * @param context           context
	 * @param currentPlatform   current platform
	 * @param appName           app name  (ex. Web App Core)
	 * @param featureName       feature name (ex. View Downloads)
	 * @param analyticsHelper   optional analytics tracker
	 */
	public static void nagForHelios(final Context context, final String currentPlatform, final String appName, final String featureName, final AnalyticsHelper analyticsHelper) {

		if (analyticsHelper != null) {
			analyticsHelper.trackEvent("Helios Nag", "Download", "Presented", false);
		}

		String heliosLocation = "http://market.ape-apps.com/helios-file-manager.html";
		// currentPlatform must not be null, because contentEquals is called on it. Codes "2", "3"
		// and "7" replace the web page with a store URI, and any other value keeps the web page.
		if (currentPlatform.contentEquals("2")) {
			heliosLocation = "market://details?id=com.bravimex.apps.filebrowser";
		}
		if (currentPlatform.contentEquals("3")) {
			heliosLocation = "amzn://apps/android?p=com.bravimex.apps.filebrowser";
		}
		if (currentPlatform.contentEquals("7")) {
			heliosLocation = "sam://details?id=com.bravimex.apps.filebrowser";
		}

		// Copied into a final local so the anonymous click listener can capture it.
		final String lockedDownHeliosLocation = heliosLocation;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Helios File Manager");
		builder.setCancelable(true);
		builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(lockedDownHeliosLocation));
				context.startActivity(browserIntent);

				if (analyticsHelper != null) {
					analyticsHelper.trackEvent("Helios Nag", "Download", "Accepted", false);
				}

			}
		});
		builder.setNegativeButton("Not now.", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (analyticsHelper != null) {
					analyticsHelper.trackEvent("Helios Nag", "Download", "Rejected", false);
				}
			}
		});

		// setCancelable(true) lets back or an outside tap dismiss the dialog, and that is logged
		// as "Rejected", the same as the negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (analyticsHelper != null) {
					analyticsHelper.trackEvent("Helios Nag", "Download", "Rejected", false);
				}

			}
		});

		builder.setMessage("The " + featureName + " feature in " + appName + " requires functionality from the free Helios File Manager app.  Do you want to get Helios to upgrade the capabilities of " + appName + "?");

		builder.create().show();


	}

	/**
	 * launchSaveAsDialog -  save as dialog
	 *
	 * @param activity          The activity creating the dialog
	 * @param defaultFilename   The default filename
	 * @param appTheme          The appTheme to display
	 * @param fileTypes         The allowed types of files
	 * @param fileURIToSend     The location of the file URI
	 * @param authority         The file provider authority
	 */
	public static void launchSaveAsDialog(final Activity activity,
										  final String defaultFilename,
										  final String appTheme,
										  final ArrayList<String> fileTypes,
										  final File fileURIToSend,
										  final String authority) {

		Uri downloadFileURI = null;
		if (fileURIToSend != null) {
			if (authority != null){
				downloadFileURI = FileProvider.getUriForFile(activity, authority, fileURIToSend);
			} else {
				downloadFileURI = Uri.fromFile(fileURIToSend);
			}
		}

		Intent downloadIntent = new Intent();
		downloadIntent.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.SaveAsDialog"));

		if (downloadFileURI != null) {
			// Grants read and write on the URI directly to the file manager package, not only
			// through the intent.
			activity.grantUriPermission("com.bravimex.apps.filebrowser", downloadFileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			downloadIntent.setData(downloadFileURI);
			downloadIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			downloadIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			downloadIntent.putExtra(Intent.EXTRA_STREAM, downloadFileURI);
		}

		ArrayList<String> typesToSend;
		// A null list becomes a new empty list. A non-null list is used as is, so the extension
		// added below is appended to the caller's own list.
		if (fileTypes== null) {
			typesToSend = new ArrayList<>();
		}
		else {
			typesToSend = fileTypes;
		}

		Bundle bundle = new Bundle();
		if (defaultFilename != null) {
			// Splits at the last dot. The first part becomes default_name and the second part is
			// added as an allowed type, e.g. "notes.txt" gives "notes" and "txt", "notes.v2.txt"
			// gives "notes.v2" and "txt". ".txt" leaves default_name unset.
			if (defaultFilename.contains(".")) {
				String[] nameparts = defaultFilename.split("\\.(?=[^.]*$)");
				Log.d("Web App Core", "sent name: " + defaultFilename);
				Log.d("Web App Core", "nameparts length: " + nameparts.length);
				if (nameparts.length > 1) {
					typesToSend.add(nameparts[1]);
				}
				if (nameparts[0].length() > 0) {
					bundle.putString("default_name", nameparts[0]);
				}
			} else {
				bundle.putString("default_name", defaultFilename);
			}
		}
		// Joined with commas, e.g. ["png", "jpg"] becomes "png,jpg". Nothing is sent for an empty
		// list.
		if (typesToSend.size() > 0) {
			String allowed = "";
			for (int i = 0; i < typesToSend.size(); i++) {
				if (i > 0) {
					allowed += ",";
				}
				allowed += typesToSend.get(i);
			}
			bundle.putString("allowed_types", allowed);
		}
		if (appTheme != null) {
			bundle.putString("theme_color", appTheme);
		}

		downloadIntent.putExtras(bundle);
		activity.startActivityForResult(downloadIntent, REQUEST_FILEBROWSER_SAVE_AS);

	}

	/**
	 * launchFolderPicker - launch folder picker dialog
	 *
	 * @param activity      activity
	 * @param appTheme      app theme
	 */
	public static void launchFolderPicker(final Activity activity,
										  final String appTheme) {

		Intent downloadIntent = new Intent();
		// Same PickerDialog component as the file picker, and "picker_method" selects the mode.
		// Because the component is explicit, startActivityForResult throws
		// ActivityNotFoundException when the package is absent, so isHeliosInstalled can be
		// checked first.
		downloadIntent.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.PickerDialog"));

		Bundle bundle = new Bundle();
		bundle.putString("picker_method", "folder");
		if (appTheme != null) {
			bundle.putString("theme_color", appTheme);
		}

		downloadIntent.putExtras(bundle);

		activity.startActivityForResult(downloadIntent, REQUEST_FILEBROWSER_FOLDER);
	}


	/**
	 * launchFilePicker - launch file picker dialog
	 *
	 * @param activity        activity
	 * @param appTheme        app theme
	 * @param fileTypes       the allowed file types
	 */
	public static void launchFilePicker(final Activity activity,
										final String appTheme,
										ArrayList<String> fileTypes) {

		Intent downloadIntent = new Intent();
		downloadIntent.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.PickerDialog"));

		Bundle bundle = new Bundle();
		if ((fileTypes != null) && (fileTypes.size() > 0)) {
			String allowed = "";
			for (int i = 0; i < fileTypes.size(); i++) {
				if (i > 0) {
					allowed += ",";
				}
				allowed += fileTypes.get(i);
			}
			bundle.putString("allowed_types", allowed);
		}
		bundle.putString("picker_method", "file");
		// Only the file picker sends the caller's package name.
		bundle.putString("ret_package_name", activity.getApplicationContext().getPackageName());
		if (appTheme != null) {
			bundle.putString("theme_color", appTheme);
		}

		downloadIntent.putExtras(bundle);

		activity.startActivityForResult(downloadIntent, REQUEST_FILEBROWSER_FILE);
	}

}
