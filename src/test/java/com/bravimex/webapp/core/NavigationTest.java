/*
 * Robolectric tests of the activity's navigation: the navbar drawer with its built-in and
 * page-added rows, toolbar items, back and menu keys, the inline sidebar setting, TV mode, the
 * native list dialog, and gamepad and remote input. Each is checked through the script the
 * activity sends to the page, or the intents, dialogs and toasts it produces. Helpers find the
 * NavbarFragment's list and tap rows by text. settle() steps the drawer's slide and must follow
 * anything that opens or closes the drawer before drawerOpen() is read. Input helpers register
 * fake input devices and build key and joystick events tagged with a device id.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * ShadowSettings applies to every test here, and setting(...) is called before launch() wherever a
 * test needs a different value.
 */
@Config(shadows = ShadowSettings.class)
public class NavigationTest extends AppTestBase {

    /** Runs the drawer's slide to its end (Robolectric draws no frames, so the slide is stepped here). */
    private void settle() {
        // Steps the looper 40 times by 50 ms, 2 s of looper time in all, and calls computeScroll
        // after each step so the slide advances. The null check lets it run on a layout without a
        // drawer.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (drawer != null) drawer.computeScroll();
        }
    }

    /** Robolectric's television qualifier, and the UI mode that the activity asks for. */
    static void television() {
        // Called before launch(), together with the television qualifier, so the activity sees the
        // TV mode type when it starts.
        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    private NavbarFragment navbar() {
        // The NavbarFragment hosted at R.id.navbarFragment; the drawer helpers below all work
        // through its view.
        return (NavbarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navbarFragment);
    }

    private ListView drawerList() {
        return (ListView) navbar().getView().findViewById(R.id.navbar_list);
    }

    private boolean drawerOpen() {
        // Reliable only after settle(), because the slide is stepped by hand.
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(navbar().getView());
    }

    /** Taps the drawer row with this text. */
    private void select(String text) {
        // Compares each NavbarItem's text exactly and clicks the first match, with position and id
        // both set to its index. It then settles so a closing drawer finishes. With no match it
        // throws, naming the text it looked for.
        ListView list = drawerList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavbarItem) list.getAdapter().getItem(i)).getText().equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    private String rowText(int position) {
        // Builds a fresh row through the adapter and reads its text view, so the check covers what
        // the row shows, not just the item's data.
        View row = drawerList().getAdapter().getView(position, null, drawerList());
        return ((TextView) row.findViewById(R.id.navbar_item_text)).getText().toString();
    }

    @Test
    public void drawerShowsTheFeatureImageAndTheBuiltInItems() {
        launch();
        // At launch the feature image shows and the five built-in rows come in this order;
        // setPremiumText relabels the premium row at index 3.
        assertEquals(View.VISIBLE, navbar().getView().findViewById(R.id.navbar_feature_image).getVisibility());
        assertEquals("Share App", rowText(0));
        assertEquals("Send Fanmail", rowText(1));
        assertEquals("Sponsor Message", rowText(2));
        assertEquals("Go Premium", rowText(3));
        assertEquals("Donate", rowText(4));
        bridge().setPremiumText("Remove Ads");
        assertEquals("Remove Ads", rowText(3));
    }

    @Test
    public void pageItemsOpenCloseAndAnswerThePage() {
        launch();
        bridge().addNavbarItem("Level Select", "list", "#ff0000", "levels");
        // A page item is expected at row 0, above the built-ins, and row 1 is expected to show its
        // divider.
        assertEquals("Level Select", rowText(0));
        View divider = drawerList().getAdapter().getView(1, null, drawerList()).findViewById(R.id.navbar_divider);
        assertEquals(View.VISIBLE, divider.getVisibility());

        // toggleMenu opens the drawer. Picking the page row closes it and sends the row's text and
        // value to navItemSelection.
        bridge().toggleMenu();
        settle();
        assertTrue(drawerOpen());
        select("Level Select");
        assertFalse(drawerOpen());
        assertEquals("javascript:navItemSelection('Level Select','levels')", page());

        // The toolbar's home button reopens the drawer and tells the page through onMenuPress.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle();
        assertTrue(drawerOpen());
        assertEquals("javascript:onMenuPress()", page());

        // Clearing removes the page rows, so the built-ins start at row 0 again.
        bridge().clearNavbar();
        assertEquals("Share App", rowText(0));
    }

    @Test
    public void builtInItemsDoTheirOwnWork() {
        launch();
        // Each built-in row does its own work rather than calling the page. Share App sends a
        // share intent with the app's link as text, and Send Fanmail starts a chooser around a
        // mail intent whose subject names the app. Sponsor Message shows a "No Messages" dialog,
        // Go Premium toasts that the purchase wasn't completed, and Donate opens a web page.
        select("Share App");
        Intent share = startedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://market.vendor.example/download.php?plat=1&app=1001", share.getStringExtra(Intent.EXTRA_TEXT));

        select("Send Fanmail");
        Intent fanmail = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:fanmail@appmaker.example", fanmail.getDataString());
        assertEquals("Fanmail for Web App Core", fanmail.getStringExtra(Intent.EXTRA_SUBJECT));

        select("Sponsor Message");
        assertEquals("No Messages", title(latestDialog()));

        select("Go Premium");
        assertEquals("The purchase was not completed.", latestToast());

        select("Donate");
        assertEquals("http://www.appmaker.example/donation/", startedIntent().getDataString());
    }

    @Test
    public void backAndMenuKeys() {
        launch();
        // With the drawer closed, the back and menu keys are forwarded to the page as
        // interfaceBackPress and toggleToolbar.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:interfaceBackPress()", page());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("javascript:toggleToolbar()", page());

        // With the drawer open, back is expected to close it instead.
        bridge().toggleMenu();
        settle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(drawerOpen());
    }

    @Test
    public void menuKeyTogglesTheDrawerWithoutAToolbar() {
        // With use_toolbar set to "0" the toolbar is gone, so the menu key opens the drawer and
        // calls onMenuPress rather than toggleToolbar.
        setting("use_toolbar", "0");
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarMain).getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(drawerOpen());
        assertEquals("javascript:onMenuPress()", page());
    }

    @Test
    public void inlineSidebarSitsBesideThePage() {
        // With allow_inline_menu set to "1" the sidebar shows from launch and, unlike the drawer,
        // stays shown after a selection. Back hides it and toggleMenu brings it back; a null row
        // colour is accepted.
        setting("allow_inline_menu", "1");
        launch();
        View sidebar = activity.findViewById(R.id.sidebar_frame);
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        bridge().addNavbarItem("Levels", "list", null, "levels");
        select("Levels");
        assertEquals(View.VISIBLE, sidebar.getVisibility());
        assertEquals("javascript:navItemSelection('Levels','levels')", page());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, sidebar.getVisibility());
        bridge().toggleMenu();
        assertEquals(View.VISIBLE, sidebar.getVisibility());
    }

    @Test
    public void toolbarItemsAnswerThePage() {
        launch();
        bridge().setTheme("#ffffff");
        // Save is added with an icon and Help without one but with true as the last argument.
        // Selecting Help is expected to report '0' instead of its value 'help'.
        bridge().addToolbarItem("Save", "save", "save", false);
        bridge().addToolbarItem("Help", null, "help", true);
        bridge().setTitle("Level 1");
        idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbarMain);
        assertEquals("Level 1", toolbar.getTitle().toString());
        Menu menu = toolbar.getMenu();
        assertEquals(2, menu.size());
        assertNotNull(menu.getItem(0).getIcon());

        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals("javascript:toolbarItemSelected('Save','save')", page());
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals("javascript:toolbarItemSelected('Help','0')", page());

        // After toggleToolbar, resetToolbar must leave the menu empty.
        bridge().toggleToolbar();
        idle();
        bridge().resetToolbar();
        idle();
        assertEquals(0, toolbar.getMenu().size());
    }

    @Test
    @Config(qualifiers = "television")
    public void onATvToolbarItemsGoToTheDrawer() {
        // television() and the qualifier must both be in place before launch(). On a TV the window
        // is full screen, and toolbar items become drawer rows, here at row 0, that still answer
        // through toolbarItemSelected.
        television();
        launch();
        assertTrue(bridge().getIsTvDevice());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        bridge().addToolbarItem("Save", "save", "save", false);
        idle();
        assertEquals("Save", rowText(0));
        select("Save");
        assertEquals("javascript:toolbarItemSelected('Save','save')", page());
    }

    @Test
    public void nativeListShowsItsRowsAndAnswersThePage() {
        launch();
        WebAppInterface bridge = bridge();
        // Items added between beginNativeListDump and showNativeList make up the list.
        // addOverflowToLastListItem attaches to the item just added, Forest. Icons may be a file
        // name, a PNG data URL or a GIF data URL.
        bridge.beginNativeListDump();
        bridge.addNativeListItem("icon.png", "Forest", "#006600", "The first level", "3 stars", null, "1");
        bridge.addOverflowToLastListItem("Best:", "120", "#333333", "icon.png");
        bridge.addNativeListItem("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", "Desert", null, null, null, null, "2");
        bridge.addNativeListItem("data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==", "Snow", null, null, null, null, "3");
        bridge.showNativeList("Levels", "Close");
        idle();
        // The list is shown as a DialogFragment tagged "dialog".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View root = dialog.getView();
        assertEquals("Levels", ((TextView) root.findViewById(R.id.nlv_title)).getText().toString());
        ListView list = (ListView) root.findViewById(R.id.nlv_list);
        assertEquals(3, list.getAdapter().getCount());
        View gif = list.getAdapter().getView(2, null, list);
        assertNotNull(((ImageView) gif.findViewById(R.id.nl_iv_icon)).getDrawable());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Forest", ((TextView) first.findViewById(R.id.nl_tv_title)).getText().toString());
        assertEquals("120", ((TextView) first.findViewById(R.id.nlo_post_heading)).getText().toString());

        // Tapping row 1, Desert with value "2", sends wacListCallback(2) and removes the dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals("javascript:wacListCallback(2);", page());
        assertFalse(dialog.isAdded());

        // Showing the list again and pressing its dismiss button must also remove it.
        bridge.showNativeList("Levels", "Close");
        idle();
        DialogFragment again = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((Button) again.getView().findViewById(R.id.nlv_dismiss_button)).performClick();
        idle();
        assertFalse(again.isAdded());
    }

    private static InputDevice device(int id, int sources, int keyboardType) {
        // Registers the device with the shadow InputManager, so the activity can look it up by the
        // id that events carry.
        InputDevice device = new InputDevice.Builder().setId(id).setName("device" + id).setSources(sources).setKeyboardType(keyboardType).build();
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(im).addInputDevice(device);
        return device;
    }

    private static KeyEvent key(int action, int code, int deviceId, int source) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; repeat, meta state, scan code and flags are zero.
        return new KeyEvent(now, now, action, code, 0, 0, deviceId, 0, 0, source);
    }

    private static MotionEvent stick(int deviceId, float x) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        long now = SystemClock.uptimeMillis();
        // One pointer, only the X axis set, with a joystick source and the given device id.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void gamepadAndRemoteSendTheirButtonsWithTheDeviceId() {
        // Device 7 is a gamepad with a joystick; device 8 is a keyboard and d-pad of the
        // non-alphabetic type.
        device(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
        device(8, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        launch();
        // Button A down and up reach the page as gamepadDown and gamepadUp with 'a' and the device
        // id as a string.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7, InputDevice.SOURCE_GAMEPAD));
        assertEquals("javascript:gamepadDown('a','7')", page());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7, InputDevice.SOURCE_GAMEPAD));
        assertEquals("javascript:gamepadUp('a','7')", page());

        // Stick X at -1 presses 'left'. Moving to -0.9 sends nothing new, as the marker shows, and
        // returning to 0 releases 'left'.
        activity.onGenericMotionEvent(stick(7, -1f));
        assertEquals("javascript:gamepadDown('left','7')", page());
        webView().loadUrl("javascript:marker()");
        activity.onGenericMotionEvent(stick(7, -0.9f));
        assertEquals("javascript:marker()", page());
        activity.onGenericMotionEvent(stick(7, 0f));
        assertEquals("javascript:gamepadUp('left','7')", page());

        // From device 8, d-pad centre maps to 'a' and a media play/pause release maps to 'start'.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 8, InputDevice.SOURCE_DPAD));
        assertEquals("javascript:gamepadDown('a','8')", page());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 8, InputDevice.SOURCE_DPAD));
        assertEquals("javascript:gamepadUp('start','8')", page());
    }
}
