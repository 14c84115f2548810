/*
 * Checks that barcodes reach the page: a camera scan through the capture activity, sent with the
 * mode the page asked for, and hardware scanner broadcasts, sent trimmed. Each test gets one read
 * through first, then checks that a cancel or a blank read leaves that call as the last evaluated
 * script.
 */
package com.zenlelio.depoterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ScanTest extends ActivityTest {
    @Test public void cameraScanReachesThePageInItsModeAndACancelSendsNothing() {
        bridge.scanBarcode("issue");
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The read holds a quote and a backslash, which must arrive escaped as a JSON string so
        // they can't end the page call's argument.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A\"1\\"));
        String sent = "window.arfaBarcodeFromNative && window.arfaBarcodeFromNative(\"issue\",\"A\\\"1\\\\\")";
        assertEquals(sent, lastJs());
        bridge.scanBarcode("receive");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(sent, lastJs());
    }

    @Test public void hardwareScanReachesThePageTrimmedAndABlankReadSendsNothing() {
        // The leading space and trailing newline are trimmed before the code is sent.
        activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", " 8690001\n"));
        String sent = "window.arfaHardwareScan && window.arfaHardwareScan(\"8690001\")";
        assertEquals(sent, lastJs());
        // A second broadcast action with its own extra name feeds the same handler; a read blank
        // after trimming sends nothing.
        activity.sendBroadcast(new Intent("com.zenlelio.depoterminal.SCAN").putExtra("data", " \n"));
        assertEquals(sent, lastJs());
    }
}
