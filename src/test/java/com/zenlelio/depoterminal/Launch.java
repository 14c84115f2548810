package com.zenlelio.depoterminal;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity under Robolectric as the device starts it. Not in the suite: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        WebView web = ActivityTest.webOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        System.out.println("ARFA Depo Terminali loaded " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
    }
}
