/*
 * Creates empty local placeholder files named after the entries of a remote cloud listing for one
 * account and app. The constructor requests the listing when both Facebook values are given and
 * neither is "0". setFacebookInfo requests it when the account changes or no fetch is marked.
 * createCloudPlaceholders builds the URL from the base address, token, account id and apeMarketId,
 * and a DataSender task fetches it off the UI thread. Its onPostExecute routes a "getlisting"
 * reply to parseAndHandleCloudListing, which writes into localFolder as it stands when the reply
 * arrives.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CloudHelper {

    private Context context;

    private String baseCloudAPI = "https://cloud.vendor.example:2728/";

    private String apeMarketId = "0";

    private String facebookApiKey = "0";
    private String facebookAccountId = "0";

    /**
     * Set true only when the constructor starts a fetch. setFacebookInfo clears it on an account
     * change and nothing sets it again, so afterwards every call with non-null values fetches.
     * Built with account "A": a call with "A" fetches nothing, a call with "B" fetches, and
     * another call with "B" fetches again.
     */
    private boolean fetchedCloudAtInit = false;

    private File localFolder;

    public CloudHelper(Context c, File localfolder, String appid, String fbToken, String fbAccount)
    {
        context = c;
        localFolder = localfolder;
        apeMarketId = appid;

        if((fbToken != null) && (fbAccount != null)) {
            facebookApiKey = fbToken;
            facebookAccountId = fbAccount;

            if(!facebookApiKey.contentEquals("0") && !facebookAccountId.contentEquals("0")) {
                fetchedCloudAtInit = true;
                createCloudPlaceholders();
            }
        }

        Log.d("CloudHelper", "CloudHelper is Init!");
    }

    public void setFacebookInfo(String fbToken, String fbAccount)
    {

        Log.d("CloudHelper", "got facebook accountid: "+fbAccount);

        if((fbToken != null) && (fbAccount != null)) {
            // Compared before the stored account is overwritten, so the test sees the previous
            // account.
            if(!fbAccount.contentEquals(facebookAccountId))
                fetchedCloudAtInit = false;

            facebookApiKey = fbToken;
            facebookAccountId = fbAccount;

            if(!fetchedCloudAtInit)
                createCloudPlaceholders();
        } else {
            // Null values reset both fields to the "0" marker, which makes createCloudPlaceholders
            // return early until new values arrive.
            facebookApiKey = "0";
            facebookAccountId = "0";
        }

    }

    public void setLocalFolder(File folder)
    {
        localFolder = folder;
    }

    private void createCloudPlaceholders()
    {

        // If any part is still "0", the URL would be incomplete, so no request is made.
        if(facebookApiKey.contentEquals("0") || apeMarketId.contentEquals("0") || facebookAccountId.contentEquals("0"))
            return;

        String targetURL = baseCloudAPI + facebookApiKey + "/" + facebookAccountId + "/" + apeMarketId;

        List<Pair> nameValuePairs = new ArrayList<Pair>();

        // An empty pair list makes DataSender use GET with no body.
        new DataSender(targetURL, "getlisting").execute(nameValuePairs);
    }


    private class DataSender extends AsyncTask<List<Pair>, Void, String> {

        private String apiUrl = null;
        private String apiFunction = null;

        public DataSender(String url, String theFunction) {
            apiUrl = url;
            apiFunction = theFunction;
        }

        @Override
        protected String doInBackground(List<Pair>... nameValuePairs) {
            // The URL carries the access token, so it is not logged
            Log.d("CloudHelper", "requesting "+apiFunction);

            // The method follows the pair list: an empty list means GET, and any pair means POST
            // with a form body built by getQuery.
            String method = "GET";
            if(nameValuePairs[0].size() > 0)
                method = "POST";

            String s = null;
            try {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                conn.setDoInput(true);

                // A GET carries no body.
                if (method.contentEquals("POST")) {
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getQuery(nameValuePairs[0]));
                    writer.flush();
                    writer.close();
                    os.close();
                }

                conn.connect();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                // Only the first response line is kept, so the listing must arrive on one line; an
                // exception leaves null, which onPostExecute logs.
                s = in.readLine();
                in.close();
                conn.disconnect();

            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result == null)
                Log.e("CloudHelper", "Null result for "+apiFunction);
            else {
                // Results for any other function name are dropped.
                if(apiFunction.contentEquals("getlisting"))
                    parseAndHandleCloudListing(result);
            }
        }
    }

    /**
     * Builds key=value pairs, URL-encoded in UTF-8 and joined by '&'; an empty list gives an empty
     * string.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params)
        {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * The listing is a JSON array of objects with a "name". Each name gets an empty placeholder
     * file in localFolder, unless a file of that name is already there.
     */
    private void parseAndHandleCloudListing(String data){
        Log.d("CloudHelper", "Listing Back: "+data);

        try {
            JSONArray listing = new JSONArray(data);
            // A JSON error or a failed createNewFile ends the loop at that entry, and files
            // already made for earlier entries stay.
            for (int i = 0; i < listing.length(); i++) {
                File placeholder = new File(localFolder, listing.getJSONObject(i).getString("name"));
                if (!placeholder.exists())
                    placeholder.createNewFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
