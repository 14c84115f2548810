/*
 * Checks how the activity sets up its WebView: the bundled page it loads, the bridge and user
 * agent suffix, which addresses the WebViewClient lets through, and that the page defines every
 * window handler the activity calls. The request helper builds only what the client's checks read.
 */
package com.zenlelio.depoterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class LaunchTest extends ActivityTest {
    /**
     * A main-frame GET for the given URL, with no headers, no redirect and no gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void opensTheBundledPageWithTheBridgeAndKeepsOtherUrlsOut() throws IOException {
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(web.getSettings().getUserAgentString().endsWith(" ARFA-Depo-Terminali/4.5.13"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/www/index.html")));
        // A true return keeps the WebView from loading the address, so only the bundled www folder
        // opens in the view.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://erp.example/")));
        // Starts with the allowed prefix but climbs out of www, so it must be refused too.
        assertTrue(client.shouldOverrideUrlLoading(web, request("file:///android_asset/www/../other.html")));
        // Null lets the WebView load the bundled file itself; any other address gets a response
        // whose stream is already at its end.
        assertNull(client.shouldInterceptRequest(web, request("file:///android_asset/www/index.html")));
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://erp.example/app.js"));
        assertEquals(-1, blocked.getData().read());
    }

    @Test public void pageDefinesEachHandlerTheActivityCalls() throws IOException {
        String page;
        try (InputStream in = activity.getAssets().open("www/index.html")) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        // Each name must appear literally as window.name = function in index.html, so renaming a
        // handler on either side fails here.
        for (String handler : new String[] { "arfaNativeResponse", "arfaBarcodeFromNative", "arfaHardwareScan", "arfaReportSaved", "arfaNativeOnline", "arfaNativeOffline", "arfaHandleBack" })
            assertTrue(handler, page.contains("window." + handler + " = function"));
    }
}
