/*
 * Shows a promotional dialog for another app, filled in from a server response. newInstance stores
 * the app id and platform as arguments. onCreateView inflates the layout, posts both values to the
 * ad endpoint through a background DataSender, and wires the download and dismiss buttons. When
 * the response arrives, onPostExecute fills in the description and image and sets downloadLink,
 * which the download button opens with an ACTION_VIEW intent.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class ApeAppsTvAdDialogFragment extends DialogFragment {

    private View rootView;
    private String downloadLink;
    /**
     * Platform code: "2" and "3" each select a store link, and any other value selects the vendor
     * download page. It is replaced from the arguments in onCreateView.
     */
    private String platform = "1";


    public static ApeAppsTvAdDialogFragment newInstance(String appId, String platform) {
        ApeAppsTvAdDialogFragment frag = new ApeAppsTvAdDialogFragment();
        // The dialog has no frame, so the inflated layout supplies its whole look.
        frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        Bundle args = new Bundle();

        args.putString("appId", appId);
        args.putString("platform",platform);
        frag.setArguments(args);

        return frag;
    }

    public ApeAppsTvAdDialogFragment() {
        this.downloadLink = "";
        this.platform = "1";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.tv_ad_fragment, container, false);



        // Arguments exist only when the fragment is built through newInstance; the bare
        // constructor leaves them unset.
        Bundle args = getArguments();


        List<Pair> nameValuePairs = new ArrayList<Pair>();
        nameValuePairs.add(new Pair("a", args.getString("appId")));
        nameValuePairs.add(new Pair("p", args.getString("platform")));
        this.platform = args.getString("platform");
        // The request body is a=appId&p=platform, form-encoded by getQuery, and it runs off the UI
        // thread while the dialog is already showing.
        new DataSender("https://market.vendor.example/app_resources/tv_ad_native.php").execute(nameValuePairs);

        Button bt = (Button) this.rootView.findViewById(R.id.button_tv_ad_download);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the response is parsed, downloadLink is still the empty string from the
                // constructor, and there is nothing to open yet.
                if (downloadLink.length() == 0)
                    return;
                Intent internet = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
                // Opens the link in whichever app handles its scheme, then closes the dialog.
                getContext().startActivity(internet);
                dismiss();
            }
        });

        Button dm = (Button) this.rootView.findViewById(R.id.button_tv_ad_dismiss);
        dm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        return rootView;
    }



    private class DataSender extends AsyncTask<List<Pair>, Void, String> {

        private String apiUrl;
        public DataSender(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        /**
         * Posts the form body and returns only the first response line, which onPostExecute parses
         * as a JSON array. Any exception is printed and the method returns null.
         */
        protected String doInBackground(List<Pair>... list) {

            String returnString = null;

            try {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
                returnString = reader.readLine();
                reader.close();
                conn.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return returnString;
        }

        /**
         * Runs on the UI thread, so it can update views. Each array element overwrites the
         * description, image and link, so if several are returned the last one is shown.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONArray ja = new JSONArray(result);

                for (int i = 0; i < ja.length(); i++ ) {
                    JSONObject jo = ja.getJSONObject(i);
                    // getString throws when a key is missing, so an element lacking any of these
                    // eight fields, like a response that is not a JSON array, ends in the catch,
                    // which dismisses the dialog.
                    String appId = jo.getString("appid");
                    String appName = jo.getString("app_name");
                    String description = jo.getString("description");
                    String icon = jo.getString("icon");
                    String apkFile = jo.getString("apk_file");
                    String androidMarket = jo.getString("androidmarket");
                    String amazonMarket = jo.getString("amazon_market");
                    String featureImage = jo.getString("feature");

                    // The flags overload of fromHtml exists from Android N, and older versions
                    // only have the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((TextView) rootView.findViewById(R.id.tv_tv_ad_description)).setText(Html.fromHtml(description,Html.FROM_HTML_MODE_LEGACY));

                    } else {
                        ((TextView) rootView.findViewById(R.id.tv_tv_ad_description)).setText(Html.fromHtml(description));
                    }

                    // The image shown comes from the feature field, not from icon.
                    String iconURL = "https://market.vendor.example/features/"+featureImage;

                    ImageView icon_view = (ImageView) rootView.findViewById(R.id.iv_tv_ad_icon);
                    ImageLoader.getInstance().displayImage(iconURL, icon_view);


                    downloadLink = "https://market.vendor.example/download.php?app=" + appId + "&plat=1";
                    if (platform.contentEquals("2")) {
                        downloadLink = "market://details?id=" + androidMarket;
                    }
                    if (platform.contentEquals("3")) {
                        downloadLink = "amzn://apps/android?p=" + amazonMarket;
                    }

                }
            }catch (Exception ex) {
                ex.printStackTrace();
                dismiss();
            }
        }

    }

    /**
     * Uses the same form encoding as AnalyticsHelper: URL-encoded key=value pairs joined with &,
     * for example "a=12&p=2".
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


}
