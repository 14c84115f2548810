/*
 * Runs bridge.request against a local ErpStub over real HTTP and reads the result the activity
 * hands to window.arfaNativeResponse. A fresh stub on a free port starts before each test, so
 * stored documents never carry over; requests finish on a worker thread, so each result is awaited
 * by polling the evaluated script.
 */
package com.zenlelio.depoterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ErpStub;

public class ErpRequestTest extends ActivityTest {
    private HttpServer erp;
    private String address;

    @Before public void startErp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server address.
        erp = ErpStub.start(0);
        address = "http://127.0.0.1:" + erp.getAddress().getPort();
    }

    @After public void stopErp() { erp.stop(0); }

    private static String payload(String kind, String erp, String action, JSONObject body) throws Exception {
        // putOpt skips a null body, so GET payloads have no body key at all.
        return new JSONObject().put("kind", kind).put("erp", erp).put("action", action).put("headers", new JSONObject().put("X-Depo", "1")).putOpt("body", body).toString();
    }

    /** Sends as the page does and returns the result that window.arfaNativeResponse gets for id. */
    private JSONObject request(String id, String payload) throws Exception {
        bridge.request(id, payload);
        String js = awaitJs("arfaNativeResponse(\"" + id + "\",");
        // Cuts the JSON result out of a call shaped arfaNativeResponse("id",{...}): for id r1_1 it
        // starts at the index of r1_1", plus 4 for the id and 2 for the quote and comma, and stops
        // before the final parenthesis.
        return new JSONObject(js.substring(js.indexOf(id + "\",") + id.length() + 2, js.length() - 1));
    }

    @Test public void postThenGetOfTheSameActionComeBackFromTheErp() throws Exception {
        // The trailing slash on the address and the leading slash on the action must join into
        // one, so both requests reach /api/stok; the ğ checks the body travels and returns as
        // UTF-8.
        JSONObject posted = request("r1_1", payload("POST", address + "/", "/api/stok", new JSONObject().put("kod", "8690001 ğ")));
        assertEquals(201, posted.getInt("status"));
        JSONObject got = request("r1_2", payload("GET", address, "api/stok", null));
        assertEquals(200, got.getInt("status"));
        assertEquals("8690001 ğ", new org.json.JSONArray(got.getString("body")).getJSONObject(0).getString("kod"));
    }

    @Test public void errorsComeBackSorted() throws Exception {
        JSONObject missing = request("r2_1", payload("GET", address, "api/yok", null));
        assertEquals(404, missing.getInt("status"));
        // The 404 body is the stub's own error text, read from the error stream.
        assertTrue(missing.getString("body").contains("no documents"));
        // PUT is refused before any connection; network false marks it as bad input, not a
        // connectivity failure.
        JSONObject kind = request("r2_2", payload("PUT", address, "api/stok", null));
        assertEquals("INVALID_REQUEST", kind.getString("error"));
        assertEquals(false, kind.getBoolean("network"));
        assertEquals("INVALID_REQUEST", request("r2_3", payload("GET", "ftp://127.0.0.1", "api/stok", null)).getString("error"));
        int closed;
        // Binds a free port and closes it at once, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        JSONObject refused = request("r2_4", payload("GET", "http://127.0.0.1:" + closed, "api/stok", null));
        assertEquals("NETWORK", refused.getString("error"));
        assertEquals(true, refused.getBoolean("network"));
        // A payload of 2,200,001 characters is over the bridge's size limit and is refused before
        // parsing.
        assertEquals("SIZE", request("r2_5", "x".repeat(2_200_001)).getString("error"));
        // An id not in the page's form gets no answer, so the last call is still the one for r2_5.
        bridge.request("not-an-id", payload("GET", address, "api/stok", null));
        assertTrue(lastJs().contains("\"r2_5\""));
    }
}
