/*
 * Checks the bridge's lasting values: the device code and the key-value store the page keeps its
 * settings in, both reached only through bridge methods.
 */
package com.zenlelio.depoterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceStoreTest extends ActivityTest {
    @Test public void deviceCodeStaysTheSameForANewActivityAndCopies() {
        String code = bridge.getMachineId();
        // DEPOTERM- followed by 36 hex digits and hyphens, the length of a UUID in its usual text
        // form.
        assertTrue(code, code.matches("DEPOTERM-[0-9A-F-]{36}"));
        // The first activity is destroyed before a second is built, so the equal code must come
        // from storage, not from the instance.
        controller.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(code, bridgeOf(next).getMachineId());
        bridgeOf(next).copyText(code);
        assertEquals(code, next.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void storeKeepsReplacesAndRemovesValues() {
        // A missing key reads as an empty string, not null, and removeStore brings it back to
        // that.
        assertEquals("", bridge.getStore("arfa_erp_address"));
        bridge.putStore("arfa_erp_address", "http://erp.local");
        bridge.putStore("arfa_erp_address", "https://erp.local:8443");
        assertEquals("https://erp.local:8443", bridge.getStore("arfa_erp_address"));
        bridge.removeStore("arfa_erp_address");
        assertEquals("", bridge.getStore("arfa_erp_address"));
    }
}
