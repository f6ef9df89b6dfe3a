/*
 * A drawer fragment that merges the caller's page items with built-in items into one list, and
 * keeps supplemental items in a second list. A tap on either list is forwarded as the tapped
 * NavbarItem to the listener from setNavItemSelected. Every setter that changes an item set or a
 * visibility calls refreshItems, which rebuilds the shown list and, once the view and activity
 * exist, new adapters. Facebook sign-in goes through the SDK's LoginManager, and its result comes
 * back through onActivityResult to the status listener.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The navigation drawer (or inline sidebar): a feature image, the page's items, the built-in items
 * (share, fanmail, sponsor, premium, donation) and supplemental items such as the Play Games
 * button. It also holds the Facebook sign-in; with a Facebook app id of "0" Facebook is off.
 */
public class NavbarFragment extends Fragment {

    public interface onItemSelectedListener {
        /**
         * Receives the item itself; callers tell items apart by getTag.
         */
        void onItemSelected(NavbarItem item);
    }

    public interface FacebookStatusListener {
        void onFacebookStatusChange(boolean isLoggedIn);
    }

    private onItemSelectedListener itemSelectedListener;
    private FacebookStatusListener facebookStatusListener;

    /**
     * The caller's page items, kept apart so each refresh can rebuild shownItems from them.
     */
    private ArrayList<NavbarItem> primaryCommands = new ArrayList<NavbarItem>();
    private ArrayList<NavbarItem> supplementalCommands = new ArrayList<NavbarItem>();
    /**
     * Exactly what the main list's adapter shows, in the same order, so a row position indexes it
     * directly. It is replaced, not changed in place, on each refresh.
     */
    private ArrayList<NavbarItem> shownItems = new ArrayList<NavbarItem>();

    private boolean isTvDevice = false;
    /**
     * "0" means Facebook is off, and every Facebook getter then returns false or null.
     */
    private String facebookAppId = "0";
    private ApeAppsPromotion promotion;
    private boolean premiumVisible = true;
    private boolean sponsorVisible = true;
    private String premiumText = "Go Premium";

    private ImageView featureImage;
    private ListView itemList;
    private ListView supplementalList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navbar_fragment, container, false);
        featureImage = (ImageView) v.findViewById(R.id.navbar_feature_image);
        itemList = (ListView) v.findViewById(R.id.navbar_list);
        supplementalList = (ListView) v.findViewById(R.id.navbar_supplemental_list);
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(shownItems.get(position));
            }
        });
        supplementalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The supplemental adapter is built on this same list object, so positions match
                // it too.
                selectItem(supplementalCommands.get(position));
            }
        });
        return v;
    }

    private void selectItem(NavbarItem item) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(item);
        }
    }

    public void setNavItemSelected(onItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setFacebookStatusListener(FacebookStatusListener listener) {
        facebookStatusListener = listener;
    }

    public void initNavbar(boolean isTv, String fbAppId, ApeAppsPromotion aap) {
        isTvDevice = isTv;
        facebookAppId = fbAppId;
        promotion = aap;
        // Rebuilds so the TV flag and the platform-dependent donation item take effect; until a
        // promotion is given, Donate is never added.
        refreshItems();
    }

    public void setNavbarFeatureImage(int drawableId) {
        // Needs the view to exist; before onCreateView, featureImage is null.
        featureImage.setImageResource(drawableId);
        featureImage.setVisibility(View.VISIBLE);
    }

    public void hideNavbarFeatureImage() {
        featureImage.setVisibility(View.GONE);
    }

    public void setPremiumVisibility(boolean visible) {
        premiumVisible = visible;
        refreshItems();
    }

    public void setSponsorVisibility(boolean visible) {
        sponsorVisible = visible;
        refreshItems();
    }

    public void setPremiumText(String text) {
        premiumText = text;
        refreshItems();
    }

    public void addPrimaryCommand(NavbarItem item) {
        primaryCommands.add(item);
        refreshItems();
    }

    public void clearPrimaryCommands() {
        primaryCommands.clear();
        refreshItems();
    }

    public void addSupplementalCommand(NavbarItem item) {
        supplementalCommands.add(item);
        refreshItems();
    }

    public void resetSupplementalCommands() {
        supplementalCommands.clear();
        refreshItems();
    }

    /**
     * The page's items, then the built-in ones; the first built-in item draws a divider when the
     * page has items. Donations are offered on the maker's own market only.
     */
    private void refreshItems() {
        // Example: two page items, not a TV, sponsor and premium shown, platform "1" gives page1,
        // page2, Share (with divider), Fanmail, Sponsor, the premium text, Donate. With no page
        // items, no row gets a divider. On a TV, Share is left out and Fanmail takes the divider.
        shownItems = new ArrayList<NavbarItem>(primaryCommands);
        boolean divider = !primaryCommands.isEmpty();
        if (!isTvDevice) divider = addBuiltIn("Share App", "share", "shareapp", divider);
        divider = addBuiltIn("Send Fanmail", "fanmail", "fanmail", divider);
        if (sponsorVisible) divider = addBuiltIn("Sponsor Message", "sponsor", "sponsor", divider);
        if (premiumVisible) divider = addBuiltIn(premiumText, "premium", "premium", divider);
        if (promotion != null && promotion.getPlatform().contentEquals("1")) addBuiltIn("Donate", "like", "donation", divider);
        // Before the view exists, or while detached, only the list is rebuilt; the adapters are
        // set on a later refresh.
        if (itemList != null && getActivity() != null) {
            itemList.setAdapter(new NavbarAdapter(getActivity(), shownItems, isTvDevice, false, false));
            supplementalList.setAdapter(new NavbarAdapter(getActivity(), supplementalCommands, isTvDevice, false, false));
        }
    }

    /**
     * @return false: only the first built-in item can draw the divider
     */
    private boolean addBuiltIn(String text, String icon, String tag, boolean divider) {
        // A null colour gives the default tint, and the tag is what the listener sees on
        // selection.
        shownItems.add(new NavbarItem(text, icon, null, tag, divider));
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginManager reports whether the result was its own, so other activity results leave the
        // listener untouched.
        if (LoginManager.getInstance().onActivityResult(requestCode, resultCode, data) && facebookStatusListener != null) {
            facebookStatusListener.onFacebookStatusChange(getFacebookLoginStatus());
        }
    }

    private boolean facebookOn() {
        return !facebookAppId.contentEquals("0");
    }

    public boolean getFacebookLoginStatus() {
        // The user counts as signed in only when Facebook is on and the SDK holds a current token.
        return facebookOn() && AccessToken.getCurrentAccessToken() != null;
    }

    public String getFacebookUserId() {
        return getFacebookLoginStatus() ? AccessToken.getCurrentAccessToken().getUserId() : null;
    }

    public String getFacebookAccessToken() {
        return getFacebookLoginStatus() ? AccessToken.getCurrentAccessToken().getToken() : null;
    }

    public String getFacebookUserName() {
        // The profile can still be null right after sign-in, so the name may be null even while
        // signed in.
        return getFacebookLoginStatus() && Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getName() : null;
    }

    public void manualFacebookLogin() {
        if (facebookOn() && getActivity() != null) {
            // Asks only for the public profile. The call does nothing when Facebook is off or the
            // fragment has no activity.
            LoginManager.getInstance().logIn(getActivity(), Arrays.asList("public_profile"));
        }
    }

    public void postTextToFacebook(String text, String appName) {
        if (getFacebookLoginStatus()) {
            // Adds a new line, a dash and the app name after the text; nothing is posted when
            // signed out.
            ShareApi.share(text + "\n- " + appName);
        }
    }

    public void postPictureToFacebook(Bitmap picture) {
        if (getFacebookLoginStatus()) {
            ShareApi.share(picture);
        }
    }
}
