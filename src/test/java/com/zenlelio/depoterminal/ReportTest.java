/*
 * Checks bridge.saveReport: it opens the system's create-document screen and, once a file is
 * chosen, writes the report over it and tells the page through window.arfaReportSaved. The tests
 * cover a full save, refused names and content, a second save while one is open, a cancel, and a
 * save finished while the request queue is full.
 */
package com.zenlelio.depoterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ReportTest extends ActivityTest {
    /**
     * A small JSON object, used wherever the content must be accepted.
     */
    private static final String REPORT = "{\"kodlar\":[\"8690001\"]}";

    @Test public void reportIsWrittenOverTheChosenFile() throws Exception {
        bridge.saveReport("ARFA_DEPO_STOCK.json", REPORT);
        IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("ARFA_DEPO_STOCK.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(activity.getCacheDir(), "rapor.json");
        // Filled first with longer text, so the test shows the old file is cut to the new length,
        // not only written over from its start.
        Files.writeString(chosen.toPath(), "an older and much longer report that must not remain");
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The write happens off the UI thread, so the test waits for the page call before reading
        // the file.
        awaitJs("window.arfaReportSaved(true,\"Rapor kaydedildi.\")");
        assertEquals(REPORT, new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void cancelBadInputAndASecondOpenSaveAreTurnedDown() {
        bridge.saveReport("rapor.json", REPORT);
        bridge.saveReport("ARFA_DEPO_STOCK.json", "[1]");
        // A name like rapor.json and content that is a JSON array are both refused before any
        // screen opens.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bridge.saveReport("ARFA_DEPO_STOCK.json", REPORT);
        bridge.saveReport("ARFA_DEPO_COUNT.json", REPORT);
        // With a save screen still open, a second save is turned down at once rather than
        // replacing the first.
        assertEquals("window.arfaReportSaved && window.arfaReportSaved(false,\"Önce açık rapor kaydetme penceresini tamamlayın.\")", lastJs());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.arfaReportSaved && window.arfaReportSaved(false,\"Rapor kaydı iptal edildi.\")", lastJs());
        // The refused second save started no screen of its own after the cancel.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void aSaveFinishedWhileTheRequestQueueIsFullIsTurnedDown() throws Exception {
        bridge.saveReport("ARFA_DEPO_STOCK.json", REPORT);
        IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        // An ERP that takes connections and never answers: two requests run and sixteen wait.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The requests fill the queue before the chosen file comes back, so the finished save
            // is then refused with the queue-full message instead of being written.
            for (int i = 1; i <= 18; i++) bridge.request("r9_" + i, "{\"kind\":\"GET\",\"erp\":\"http://127.0.0.1:" + silent.getLocalPort() + "\",\"action\":\"api/stok\"}");
            shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "rapor.json"))));
            assertEquals("window.arfaReportSaved && window.arfaReportSaved(false,\"Rapor kaydedilemedi. Bağlantı kuyruğu dolu, mevcut işlemin bitmesini bekleyin.\")", lastJs());
        }
    }
}
