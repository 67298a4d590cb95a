/*
 * Drives MainActivity under Robolectric against MirrorServer's local list and ping servers, whose
 * mirror map each test starts empty. A start must fetch the list, ping each mirror and record in
 * shared preferences whether it answered; startWith and awaitStored wait for that map before a
 * test uses the screen. Tests toggle the shadowed network, press Go through go, and read the
 * started intent, toasts and autocomplete adapter.
 */
package com.cyteria.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import android.support.v7.app.ActionBar;

import com.cyteria.R;
import com.cyteria.Utilities.AppConstants;
import com.cyteria.stubs.MirrorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    @Before
    public void startStandIns() throws Exception {
        // start returns at once after its first call, so the servers live across tests while clear
        // empties the map each test sees.
        MirrorServer.start();
        MirrorServer.mirrors.clear();
    }

    /** Runs the main looper until the stored mirror results equal expected, for 10 s at most. */
    public static void awaitStored(Context context, Map<String, Boolean> expected) throws InterruptedException {
        Map<String, ?> stored = null;
        // Polls because the list fetch and pings answer asynchronously and their callbacks reach
        // the main looper later; each pass idles that looper, rereads the preferences and sleeps
        // 20 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = context.getSharedPreferences(AppConstants.SHARED_PREFRENCES_FILENAME, Context.MODE_PRIVATE).getAll();
            if (stored.equals(expected)) {
                break;
            }
        }
        assertEquals(expected, stored);
    }

    public static Map<String, Boolean> mirrors(Object... hostsAndStates) {
        Map<String, Boolean> map = new HashMap<>();
        // Arguments alternate host then state: ("a", true, "b", false) gives {a=true, b=false}. An
        // odd count throws ArrayIndexOutOfBoundsException, and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < hostsAndStates.length; i += 2) {
            map.put((String) hostsAndStates[i], (Boolean) hostsAndStates[i + 1]);
        }
        return map;
    }

    private void setOnline(boolean online) {
        // A null active network is how the shadowed ConnectivityManager reports being offline; the
        // captured network restores online.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    public static ActivityController<MainActivity> startWith(Map<String, Boolean> standInMirrors) throws InterruptedException {
        MirrorServer.mirrors.putAll(standInMirrors);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        awaitStored(screen.get(), standInMirrors);
        return screen;
    }

    /** Reads a Base64 value back from the gateway URL's query string, as the gateway does. */
    private static String decodedQueryParameter(String url, String name) throws Exception {
        return new String(Base64.decode(Uri.parse(url).getQueryParameter(name), Base64.DEFAULT), "UTF-8");
    }

    private void go(MainActivity activity, String address) {
        activity.urlEditText.setText(address);
        activity.findViewById(R.id.goButton).performClick();
        // Idling runs whatever the click posted to the main looper, such as toasts, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPingsEveryMirrorAndStoresWhichAnswer() throws Exception {
        ActivityController<MainActivity> screen = startWith(mirrors("mirror-a.example", true, "mirror-c.example", true, "mirror-d.example", false));

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.proxy_update_msg), shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals(0, screen.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);

        // Rotation recreates the screen, which fetches the list again and shows the dialog on its new window.
        screen.recreate();
        assertSame(screen.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
    }

    @Test
    public void startOfflineShowsToastAndFetchesNothing() {
        setOnline(false);
        // Read before building the screen, so the final check proves this start made no list
        // request, whatever earlier tests did.
        int fetches = MirrorServer.listRequests.get();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // Returning to the foreground shows the offline toast a second time and still fetches
        // nothing.
        controller.pause().stop().restart().start().resume();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(fetches, MirrorServer.listRequests.get());
    }

    @Test
    public void goOpensTheGatewayThroughAWorkingMirror() throws Exception {
        MainActivity activity = startWith(mirrors("mirror-a.example", true, "mirror-c.example", false)).get();
        go(activity, "example.org/a~b");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra("url");
        assertTrue(url.matches("https://gateway\\.example/r\\.php\\?proxy=.+&site=.+&mobile=true"));
        // The gateway reads each value back from the query string, where a bare + would become a space.
        assertEquals("mirror-a.example", decodedQueryParameter(url, "proxy"));
        assertEquals("http://example.org/a~b", decodedQueryParameter(url, "site"));
    }

    @Test
    public void goWithEmptyFieldOrNoWorkingMirrorOpensNothing() throws Exception {
        MainActivity activity = startWith(mirrors("mirror-a.example", false, "mirror-c.example", false)).get();

        go(activity, "");
        assertEquals("Please enter url", ShadowToast.getTextOfLatestToast());
        // The empty address was rejected before being stored, so even an empty search, which
        // matches any stored address, finds none.
        assertEquals(0, activity.getItemsFromDb("").length);

        go(activity, "https://example.org");
        // With every mirror answering down, a non-empty address gets this toast and starts
        // nothing.
        assertEquals("No proxy server is available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goFallsBackToStoredMirrorsAndNeedsANetwork() throws Exception {
        app.getSharedPreferences(AppConstants.SHARED_PREFRENCES_FILENAME, Context.MODE_PRIVATE).edit()
                .putBoolean("mirror-c.example", true).putBoolean("mirror-d.example", false).commit();
        // Offline, the start cannot refresh the list, so the two preferences above are all Go can
        // choose from.
        setOnline(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        go(activity, "example.org");
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        setOnline(true);
        go(activity, "example.org");
        String url = shadowOf(activity).getNextStartedActivity().getStringExtra("url");
        // mirror-d.example is stored as false, so the working mirror-c.example is chosen.
        assertEquals("mirror-c.example", decodedQueryParameter(url, "proxy"));
    }

    @Test
    public void typingOffersOnlyTheEarlierAddressesThatMatch() {
        // Offline keeps the start from fetching; the later suggestion shows Go still stores each
        // address even though it opens nothing.
        setOnline(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        go(activity, "example.org");
        go(activity, "news.site");

        // setText fires the text-change listener at once, so item and myAdapter are already
        // replaced here; "exam" matches example.org but not news.site.
        activity.urlEditText.setText("exam");
        assertEquals(Arrays.asList("example.org"), Arrays.asList(activity.item));
        assertEquals(activity.myAdapter, activity.urlEditText.getAdapter());
        assertEquals("example.org", activity.myAdapter.getItem(0));
    }
}
