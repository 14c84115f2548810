/*
 * Checks three device links of the activity, each through the bridge or a system callback: network
 * state, the back key and the soft keyboard. Each test drives a Robolectric shadow, then runs the
 * main looper so work posted to the UI thread is done before it reads the last script evaluated in
 * the page, the keyboard state or the finishing flag.
 */
package com.zenlelio.depoterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

public class DeviceStateTest extends ActivityTest {
    @Test public void networkStateFollowsTheActiveNetworkAndReachesThePage() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Robolectric starts with a connected default network, so isOnline is true until the
        // shadow marks that network inactive.
        assertTrue(bridge.isOnline());
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertFalse(bridge.isOnline());
        // Takes the first registered network callback; iterator().next() throws if the activity
        // registered none at setup.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // onLost and onAvailable are called directly, as the system would call them, and each must
        // leave its own page call as the last evaluated script.
        callback.onLost(ShadowNetwork.newInstance(1));
        assertEquals("window.arfaNativeOffline && window.arfaNativeOffline()", lastJs());
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals("window.arfaNativeOnline && window.arfaNativeOnline()", lastJs());
    }

    @SuppressWarnings("deprecation")
    @Test public void backKeyStaysWhenThePageHandledIt() {
        activity.onBackPressed();
        // The page's answer comes back as a JSON-encoded string, so the quotes are part of the
        // value; "1" means the page handled the key, so the activity must stay.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void keyboardIsShownAndHidden() {
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        bridge.showKeyboard();
        // The clock is moved 120 ms forward, not only idled, so that showing the keyboard can be
        // posted with a delay and still run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        bridge.hideKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
