package com.zenlelio.depoterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Shared setup: MainActivity started as the device starts it, and its bridge as the page sees it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.AndroidBridge bridge;

    @Before public void startActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = webOf(activity);
        bridge = bridgeOf(activity);
        // The launch asks for CAMERA; that request is not what the tests look for.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {}
    }

    static WebView webOf(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    static MainActivity.AndroidBridge bridgeOf(Activity activity) { return (MainActivity.AndroidBridge) shadowOf(webOf(activity)).getJavascriptInterface("AndroidBridge"); }

    /** The last call the activity evaluated in the page, after what was posted to the UI thread has run. */
    String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Waits up to ten seconds for a worker thread's call to the page that contains text. */
    String awaitJs(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            String js = lastJs();
            if (js != null && js.contains(text)) return js;
        }
        throw new AssertionError("No call with " + text + "; last: " + lastJs());
    }
}
