package com.bravimex.apps.library;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LaunchFileHelper {

	/**
	 * class to hold the incoming file information from an intent
	 */
	public static class FileInformationHolder {

		public boolean hasFile = false;
		public boolean isTemp = false;
		public File file = null;
		public String ext = "";
		public String scheme = "";
		public String uri = "";
		public boolean hasProtocol = false;
		public Uri incomingUri = null;

	}


	/**
	 * get file info from intent and temporarily stores needed files
	 *  @param context           context
	 * @param receivedIntent   received intent
	 * @return information on the received intent (file, extension, protocol, and connect type of data received)
	 */
	public static FileInformationHolder getFileFromIntent(Context context, Intent receivedIntent) {

		// Never returns null. Fields keep their defaults when the intent lacks data or a scheme.
		FileInformationHolder info = new FileInformationHolder();
		if (receivedIntent != null && receivedIntent.getData() != null && receivedIntent.getScheme() != null) {
			info.incomingUri = receivedIntent.getData();
			info.scheme = receivedIntent.getScheme();
			if (receivedIntent.getScheme().contentEquals("content")) {
				String fileName = getContentName(context.getContentResolver(), receivedIntent.getData());
				// keep only the last path segment so the name cannot leave the cache directory
				if (fileName != null) {
					fileName = new File(fileName).getName();
				}
				try {
					InputStream attachment = context.getContentResolver().openInputStream(receivedIntent.getData());
					if (attachment == null) {
						return info;
					}
					// The content is copied into the cache under its display name, so an existing
					// cache file with that name is overwritten. isTemp tells callers the copy is
					// theirs to delete.
					FileOutputStream tmp = new FileOutputStream(context.getCacheDir().getPath() + "/" + fileName);
					byte[] buffer = new byte[1024];
					int read;
					while ((read = attachment.read(buffer)) > 0) {
						tmp.write(buffer, 0, read);
					}
					tmp.close();
					attachment.close();
				} catch (Exception e) {
					// On any failure the holder returns with hasFile and hasProtocol both false.
					return info;
				}
				info.file = new File(context.getCacheDir().getPath() + "/" + fileName);
				info.isTemp = true;
				info.hasFile = true;
			}
			if (receivedIntent.getScheme().contentEquals("file")) {
				info.file = new File(receivedIntent.getData().getPath());
				info.isTemp = false;
				info.hasFile = true;
			}

			if (info.hasFile) {
				// i > 0 means a name like ".bashrc" gets no extension. "a.tar.gz" yields "gz".
				int i = info.file.getName().lastIndexOf('.');
				if (i > 0) {
					info.ext = info.file.getName().substring(i + 1);
				}
			}

			// Any scheme other than content or file is reported as a protocol, with the URI path
			// in uri.
			if ((info.hasFile == false) && (receivedIntent.getScheme() != null)) {
				info.hasProtocol = true;
				info.scheme = receivedIntent.getScheme();
				info.uri = receivedIntent.getData().getPath();
			}
		}

		return info;

	}

	/**
	 * grabs the file name from a content URI
	 *  @param contentResolver       content resolver
	 * @param uri                   received uri
	 * @return the file proper file name
	 */
	public static String getContentName(ContentResolver contentResolver, Uri uri) {
		Cursor c = contentResolver.query(uri,
				new String[]{
						OpenableColumns.DISPLAY_NAME
				},
				null, null, null);
		String retVal = null;
		// A provider may answer with no cursor or no row: then the name is unknown.
		if (c != null && c.moveToFirst()) {
			int idx = c.getColumnIndex(c.getColumnNames()[0]);
			if (idx >= 0) {
				retVal = c.getString(idx);
			}
		}
		if (c != null) {
			c.close();
		}
		return retVal;
	}


}
