/*
 * Reports usage and sale events to a remote stats endpoint as form-encoded POST requests. logStat
 * and logSale each build a list of key/value pairs and hand it to a DataSender task, which sends
 * the body produced by getQuery on a background thread. Each then sets the install flag in the
 * "ah_prefs" preferences to "0". Because that flag reads as "1" until the first of these calls,
 * only the first stat report after a fresh install carries i=1, and every later one carries i=0.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ApeMarketStatLogger {

    private String platform;
    private String apeMarketId;
    private SharedPreferences prefs;
    private Context context;

    public ApeMarketStatLogger(Context c, String id, String plat) {
        context = c;
        this.apeMarketId = id;
        this.platform = plat;

        this.prefs = c.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);
    }

    public void logStat(String appVersion) {

        // Defaults to "1" when the key has never been written, so the first call after install
        // reports a new install.
        String install = prefs.getString("amsl-install-flag", "1");


        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("a", apeMarketId));
        nameValuePairs.add(new Pair("p", platform));
        nameValuePairs.add(new Pair("i", install));
        nameValuePairs.add(new Pair("v", appVersion));

        // The request runs asynchronously and its response is not used; the flag below is written
        // as soon as the task starts, whether or not the send succeeds.
        new DataSender("https://stats.vendor.example/logstat.php").execute(nameValuePairs);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("amsl-install-flag", "0");
        editor.apply();
    }

    public void logSale(String price) {

        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("a", apeMarketId));
        nameValuePairs.add(new Pair("p", platform));
        nameValuePairs.add(new Pair("pr", price));

        new DataSender("https://stats.vendor.example/logsale.php").execute(nameValuePairs);

        // A sale also clears the install flag, so a sale logged before any logStat call makes the
        // next logStat report i=0.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("amsl-install-flag", "0");
        editor.apply();
    }

    private class DataSender extends AsyncTask<List<Pair>, Void, String> {

        private String apiUrl = null;

        public DataSender(String url) {
            apiUrl = url;
        }

        /**
         * Only the first list passed to execute is sent, and only the first response line is read;
         * any exception, including a failed connection, is printed and yields null.
         */
        @Override
        protected String doInBackground(List<Pair>... nameValuePairs) {
            String s = null;
            try {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(nameValuePairs[0]));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                s = in.readLine();
                in.close();
                conn.disconnect();

            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return s;
        }
    }

    /**
     * Joins pairs as key=value separated by '&', URL-encoding both sides in UTF-8; a="12", p="1",
     * i="1", v="2.0 beta" gives a=12&p=1&i=1&v=2.0+beta. A null value makes URLEncoder.encode
     * throw, which doInBackground catches, so nothing is sent.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException
    {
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

}
