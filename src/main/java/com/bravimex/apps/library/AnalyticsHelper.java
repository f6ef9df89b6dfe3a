/*
 * Sends screen, event, install and commerce hits to the Google Analytics collect endpoint as
 * direct HTTPS POSTs. The constructor loads or creates a per-install client id in private
 * preferences. Each tracking call builds a list of key/value pairs for one tracker id and posts it
 * on a background AnalyticsDataSender task, using getQuery to form-encode the body. Some calls
 * also send a copy to GLOBAL_TRACKER or COMMERCE_TRACKER besides the app's own tracker.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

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
import java.util.Random;
import java.util.UUID;

public class AnalyticsHelper  {

    /**
     * Shared tracker that always receives install hits, and receives screen or event hits when the
     * caller passes global.
     */
    public static final String GLOBAL_TRACKER = "UA-00000000-16";

    /**
     * The app's own tracker id, used by trackInstall, trackScreen, trackEvent and the product
     * calls.
     */
    private String analyticsId;
    private String appName;
    private String appVersion;
    private SharedPreferences prefs;
    /**
     * Sent as cid on every hit so that all hits from one install are grouped together. It is
     * persisted under ah_uuid.
     */
    private String uuid;

    private Context context;

    /**
     * Second tracker that receives a copy of every product impression and transaction hit.
     */
    public static final String COMMERCE_TRACKER = "UA-00000000-17";

    public AnalyticsHelper( Context context, String appTrackerId, String appName, String appVersion) {

        this.context = context;
        this.analyticsId = appTrackerId;
        this.appName = appName;
        this.appVersion = appVersion;

        this.prefs = context.getSharedPreferences("ah_prefs",Context.MODE_PRIVATE);
        // "0" is the default and means nothing has been stored yet. A fresh random UUID replaces
        // it and is saved, so later instances on this install reuse the same id. apply writes
        // asynchronously, but the value is already held in this.uuid.
        this.uuid = this.prefs.getString("ah_uuid","0");
        if (this.uuid.contentEquals("0")) {
            this.uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ah_uuid", this.uuid);
            editor.apply();
        }


    }

    public void trackInstall(String edition) {
        // installFlag stays 0 until the first call, so the two install events go out once per
        // install and later calls do nothing.
        int installFlag = this.prefs.getInt("installFlag",0);
        if( installFlag == 0) {
            this.trackEventItem(this.analyticsId,"Installation", "Edition", edition);
            this.trackEventItem(this.GLOBAL_TRACKER,"Installation", "Edition", edition);
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt("installFlag",1);
            editor.apply();
        }

    }

    /**
     * Builds an appview hit: cd carries the screen name and sr the default display size. For
     * example, a 1080 by 1920 display gives "1080x1920".
     */
    private void trackScreenView(String trackerId, String name) {

        // Get device resolution
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        String showRes = Integer.toString(width) + "x" + Integer.toString(height);

        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("v", "1"));
        nameValuePairs.add(new Pair("tid", trackerId));
        nameValuePairs.add(new Pair("cid", this.uuid));
        nameValuePairs.add(new Pair("t", "appview"));
        nameValuePairs.add(new Pair("an", this.appName));
        nameValuePairs.add(new Pair("av", this.appVersion));
        nameValuePairs.add(new Pair("cd", name));
        nameValuePairs.add(new Pair("sr", showRes));

        new AnalyticsDataSender().execute(nameValuePairs);

    }

    /**
     * Event hit in which category, action and label become ec, ea and el.
     */
    private void trackEventItem(String trackerId, String cat, String act, String lab) {

        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("v", "1"));
        nameValuePairs.add(new Pair("tid", trackerId));
         nameValuePairs.add(new Pair("cid", this.uuid));
        nameValuePairs.add(new Pair("t", "event"));
        nameValuePairs.add(new Pair("an", this.appName));
        nameValuePairs.add(new Pair("av", this.appVersion));
        nameValuePairs.add(new Pair("ec", cat));
        nameValuePairs.add(new Pair("ea", act));
        nameValuePairs.add(new Pair("el", lab));

        new AnalyticsDataSender().execute(nameValuePairs);

    }

    private void trackCommerceTransaction(String trackerId, Double price, String transId, String transName) {

        // Reported revenue is 70 percent of the price, so a price of 2.0 is sent as tr "1.4".
        // Shipping and tax are fixed at zero and the currency at USD. A null price makes the
        // unboxing throw on the calling thread.
        Double pocketPrice = price * 0.7;

        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("v", "1"));
        nameValuePairs.add(new Pair("tid", trackerId));
        nameValuePairs.add(new Pair("cid", this.uuid));
        nameValuePairs.add(new Pair("t", "transaction"));
        nameValuePairs.add(new Pair("an", this.appName));
        nameValuePairs.add(new Pair("av", this.appVersion));
        nameValuePairs.add(new Pair("ti", transId));
        nameValuePairs.add(new Pair("ta", transName));
        nameValuePairs.add(new Pair("tr", Double.toString(pocketPrice)));
        nameValuePairs.add(new Pair("ts", "0.00"));
        nameValuePairs.add(new Pair("tt", "0.00"));
        nameValuePairs.add(new Pair("c", "USD"));

        new AnalyticsDataSender().execute(nameValuePairs);

    }

    /**
     * Item hit for one unit at the full, unreduced price, linked to its transaction through the
     * shared ti value.
     */
    private void trackCommerceItem(String trackerId, Double price, String transId, String transName, String itemCode) {

        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("v", "1"));
        nameValuePairs.add(new Pair("tid", trackerId));
        nameValuePairs.add(new Pair("cid", this.uuid));
        nameValuePairs.add(new Pair("t", "item"));
        nameValuePairs.add(new Pair("an", this.appName));
        nameValuePairs.add(new Pair("av", this.appVersion));
        nameValuePairs.add(new Pair("ti", transId));
        nameValuePairs.add(new Pair("in", transName));
        nameValuePairs.add(new Pair("ip", Double.toString(price)));
        nameValuePairs.add(new Pair("iq", "1"));
        nameValuePairs.add(new Pair("ic", itemCode));
        nameValuePairs.add(new Pair("iv", "iap"));
        nameValuePairs.add(new Pair("c", "USD"));

        new AnalyticsDataSender().execute(nameValuePairs);

    }

    public void trackScreen(String screenName, boolean global) {

        // The app tracker receives screenName, but the global copy uses the app name as its screen
        // name, so the global tracker records one screen per app.
        trackScreenView(this.analyticsId, screenName);
        if (global) {
            trackScreenView(this.GLOBAL_TRACKER,this.appName);
        }

    }

    /**
     * Unlike trackScreen, the caller supplies the tracker id and no global copy is sent.
     */
    public void trackCustomScreen(String analyticsId, String screenName) {

        trackScreenView(analyticsId, screenName);

    }

    public void trackEvent(String category, String action, String label, boolean global) {

        trackEventItem(this.analyticsId, category, action, label);
        if (global) {
            trackEventItem(this.GLOBAL_TRACKER,category, action, label);
        }

    }

    public void trackCustomEvent(String analyticsId, String category, String action, String label) {

        trackEventItem(analyticsId, category, action, label);

    }


    public void trackProductImpression(String productName, String store) {

        // Impressions always go to both the app tracker and COMMERCE_TRACKER, with no global flag
        // involved.
        trackImpressionItem(this.analyticsId, productName, store);
        trackImpressionItem(this.COMMERCE_TRACKER, productName, store);

    }

    /**
     * Sent as an event in category Ecommerce with action Impression. il1nm names impression list 1
     * after the store, and il1pi1nm names that list's first product.
     */
    private void trackImpressionItem(String trackerId, String productName, String store) {

        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("v", "1"));
        nameValuePairs.add(new Pair("tid", trackerId));
        nameValuePairs.add(new Pair("cid", this.uuid));
        nameValuePairs.add(new Pair("t", "event"));
        nameValuePairs.add(new Pair("an", this.appName));
        nameValuePairs.add(new Pair("av", this.appVersion));
        nameValuePairs.add(new Pair("ec", "Ecommerce"));
        nameValuePairs.add(new Pair("ea", "Impression"));
        nameValuePairs.add(new Pair("el", productName));
        nameValuePairs.add(new Pair("il1nm", store));
        nameValuePairs.add(new Pair("il1pi1nm", productName));

        new AnalyticsDataSender().execute(nameValuePairs);

    }

    public void trackProductTransaction(String productName, String store, Double price) {

        // The transaction id is "t" followed by a number from 1000 to 9998, because nextInt(8999)
        // yields 0 to 8998. Both trackers receive the same id, with the store as the transaction
        // name.
        Random rand = new Random();
        int n = rand.nextInt(8999) + 1000;
        String transId = "t"+Integer.toString(n);

        trackCommerceTransaction(this.analyticsId, price, transId, store);
        trackCommerceTransaction(this.COMMERCE_TRACKER, price, transId, store);

    }

    /**
     * Joins the pairs in list order as URL-encoded key=value items separated by &. For example,
     * [(v,1),(an,My App)] gives "v=1&an=My+App". Both members are cast to String, and a null value
     * makes encoding throw. The sender catches that, so the hit is dropped.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String)pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String)pair.second, "UTF-8"));
        }

        return result.toString();
    }

  /**
   * Each hit gets its own task, and the pair list arrives as the single varargs element.
   */
  private class AnalyticsDataSender extends AsyncTask<List<Pair>, Void, String> {

    protected String doInBackground(List<Pair>... list) {

        String returnString = null;

      try {
          String apiUrl = "https://www.google-analytics.com/collect";
          URL url = new URL(apiUrl);
          HttpURLConnection conn = (HttpURLConnection)url.openConnection();
          conn.setRequestMethod("POST");
          conn.setDoInput(true);
          conn.setDoOutput(true);

          OutputStream os = conn.getOutputStream();
          BufferedWriter writer = new BufferedWriter(
                  new OutputStreamWriter(os, "UTF-8"));
          writer.write(getQuery(list[0]));
          writer.flush();
          writer.close();
          os.close();

          conn.connect();

          BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
          // Only the first response line is returned. Any exception is printed and the method
          // returns null, so that hit is lost without retry.
          returnString = reader.readLine();
          reader.close();
          conn.disconnect();
      } catch (Exception ex) {
          ex.printStackTrace();
      }

        return returnString;
    }
}
}
