/*
 * Hosts a single-page app bundled as assets inside a WebView and gives it native services through
 * a JavaScript bridge. The page calls AndroidBridge methods. HTTP requests and report writes run
 * on a two-thread pool, and their results return to the UI thread by evaluating global window
 * functions such as arfaNativeResponse and arfaReportSaved. Camera scans, file picking and report
 * saving start with startActivityForResult and finish in onActivityResult, which routes by request
 * code and keeps per-flow state in filePathCallback, pendingCameraUri, nativeScanMode and
 * pendingReport. A small SQLite key-value table backs the page's persistent storage, and onDestroy
 * tears down listeners, the pool and the WebView.
 */
package com.zenlelio.depoterminal;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String VERSION = "4.5.13";
    /**
     * These request codes tell the report, file-chooser and scan flows apart in onActivityResult;
     * scan results use the integrator's own code instead.
     */
    private static final int CAMERA_PERMISSION = 77;
    private static final int FILE_CHOOSER_REQUEST = 79;
    private static final int REPORT_REQUEST = 82;
    private WebView web;
    /**
     * At most one chooser callback is held; a new chooser first answers the previous one with
     * null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Output URI handed to the camera app; it is used when the chooser result carries no data URI,
     * which is how a camera capture comes back.
     */
    private Uri pendingCameraUri;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set in onDestroy; reply and reportMessage check it, so a worker that finishes late does not
     * evaluate script in a destroyed WebView.
     */
    private boolean destroyed = false;
    /**
     * Two fixed threads plus a 16-slot queue accept at most 18 tasks at once; the next submission
     * throws RejectedExecutionException, which both callers turn into a busy or failed-save
     * message for the page.
     */
    private final ThreadPoolExecutor requests = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(16));
    /**
     * Written before the scanner starts and read when its result returns; because it is a single
     * field, only the most recently requested mode is reported.
     */
    private String nativeScanMode = "receive";
    /**
     * Non-null while the save-location picker is open; saveReport refuses a second report until
     * onActivityResult clears it.
     */
    private byte[] pendingReport;
    private SQLiteStore store;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ADJUST_RESIZE shrinks the page when the keyboard opens, and the keyboard starts hidden
        // until the page asks for it through showKeyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setStatusBarColor(Color.rgb(8, 47, 96));
        getWindow().setNavigationBarColor(Color.WHITE);
        store = new SQLiteStore(this);
        web = new WebView(this);
        setContentView(web);
        // Pads the WebView by the system-bar insets so content is not drawn under the status or
        // navigation bar; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(web, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File and content access are switched off, and mixed content is never allowed, so the
        // page reaches local data only through the bridge.
        s.setAllowFileAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends an app tag and VERSION to the default user agent.
        s.setUserAgentString(s.getUserAgentString() + " ARFA-Depo-Terminali/" + VERSION);
        // The bridge appears to the page as window.AndroidBridge; its methods run on a WebView
        // background thread, which is why UI work inside them goes through runOnUiThread.
        web.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        web.setWebViewClient(new WebViewClient() {
            // Only bundled pages under the www asset folder may be loaded.
            private boolean local(Uri u) { return u != null && "file".equals(u.getScheme()) && u.toString().startsWith("file:///android_asset/www/") && !u.toString().contains(".."); }
            // Returning true cancels the navigation; for example an https link is blocked, and so
            // is a www path that contains "..".
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !local(request.getUrl()); }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return !local(Uri.parse(url)); }
            // Non-local subresources get an empty text/plain response instead of being fetched;
            // the page's server calls go through AndroidBridge.request instead.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { if (local(request.getUrl())) return null; return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Of the resources the page asks for, only video capture is granted, and only when the
            // app already holds CAMERA. Without the permission, the request is denied while
            // permission is asked for, so the page must ask again after the user grants it.
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        java.util.ArrayList<String> allowed = new java.util.ArrayList<>();
                        for (String resource : request.getResources()) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) allowed.add(resource);
                        if (allowed.isEmpty()) request.deny();
                        else request.grant(allowed.toArray(new String[0]));
                    } else { requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION); request.deny(); }
                });
            }
            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Answers any earlier callback with null so it is not left pending before it is
                // replaced.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                android.content.Intent camera = buildCameraIntent();
                android.content.Intent content = params != null ? params.createIntent() : new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
                if (content.getAction() == null) content.setAction(android.content.Intent.ACTION_GET_CONTENT);
                content.setType("image/*");
                android.content.Intent chooser = new android.content.Intent(android.content.Intent.ACTION_CHOOSER);
                chooser.putExtra(android.content.Intent.EXTRA_INTENT, content);
                // The camera is offered as an extra entry only when buildCameraIntent produced
                // one; otherwise the chooser lists content pickers alone.
                if (camera != null) chooser.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, new android.content.Intent[] { camera });
                startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
                // Returning true tells the WebView the app will answer the callback, which happens
                // in onActivityResult.
                return true;
            }
        });
        registerScannerReceivers();
        registerConnectivityCallback();
        // Asked for at startup so the camera chooser entry and page video capture can work later;
        // startup does not wait for the answer.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION);
        web.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Returns null when CAMERA is not granted, when no app handles image capture, or when the temp
     * file cannot be made; in each case pendingCameraUri is not set to a new file. The authority
     * built from the package name must match the app's FileProvider declaration, or getUriForFile
     * throws.
     */
    private android.content.Intent buildCameraIntent() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return null;
        android.content.Intent intent = new android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) return null;
        try {
            // Photos go to a camera subfolder of the cache dir; createTempFile adds a unique
            // middle part to the arfa_scan_ prefix and .jpg suffix.
            java.io.File dir = new java.io.File(getCacheDir(), "camera"); if (!dir.exists()) dir.mkdirs();
            java.io.File file = java.io.File.createTempFile("arfa_scan_", ".jpg", dir);
            pendingCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            // The grant flags let the camera app write the photo into the app's FileProvider URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri); intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION); return intent;
        } catch (IOException ignored) { pendingCameraUri = null; return null; }
    }

    /**
     * Focus is requested first, and the keyboard is shown 120 ms later so the focus change has
     * settled before the input method is asked.
     */
    private void showSoftKeyboard() {
        runOnUiThread(() -> {
            if (web == null) return;
            web.requestFocus();
            web.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
            }, 120L);
        });
    }

    private void hideSoftKeyboard() {
        runOnUiThread(() -> {
            if (web == null) return;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
        });
    }

    /**
     * A null or empty mode becomes "receive". The mode is stored before the scanner starts because
     * the result arrives later in onActivityResult.
     */
    private void startNativeScan(String mode) {
        nativeScanMode = (mode == null || mode.isEmpty()) ? "receive" : mode;
        runOnUiThread(() -> {
            // Accepts every barcode format, beeps on success, locks orientation and saves no
            // barcode image.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt("Barkod / QR kodu kameraya gösterin");
            integrator.setBeepEnabled(true); integrator.setOrientationLocked(true); integrator.setBarcodeImageEnabled(false);
            integrator.initiateScan();
        });
    }

    /**
     * Report results are checked first, then the scanner parser, which returns null for codes it
     * does not own, then the file chooser; any other code goes to super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == REPORT_REQUEST) {
            // pendingReport is cleared before the result is checked, so a cancelled or failed save
            // never blocks the next saveReport.
            byte[] content = pendingReport; pendingReport = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null && content != null) {
                Uri out = data.getData();
                // "wt" truncates the target, so a shorter report leaves no old bytes at the end.
                // The write runs on a worker thread, off the UI thread.
                // A full request queue rejects the write, which is reported as a failed save.
                try { requests.execute(() -> { try (OutputStream stream = getContentResolver().openOutputStream(out, "wt")) { if (stream == null) throw new IOException("Hedef açılamadı."); stream.write(content); reportMessage(true, "Rapor kaydedildi."); } catch (Exception ex) { reportMessage(false, "Rapor kaydedilemedi. Kaydetme konumunu kontrol edin."); } }); }
                catch (RejectedExecutionException busy) { reportMessage(false, "Rapor kaydedilemedi. Bağlantı kuyruğu dolu, mevcut işlemin bitmesini bekleyin."); }
            } else reportMessage(false, "Rapor kaydı iptal edildi.");
            return;
        }
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // A cancelled scan has null contents; it is still consumed here, and nothing is sent
            // to the page.
            if (result.getContents() != null) injectBarcode(nativeScanMode, result.getContents());
            return;
        }
        if (requestCode == FILE_CHOOSER_REQUEST) {
            Uri[] results = null;
            // A gallery pick arrives as a data URI and is parsed; a camera capture returns no
            // data, so the prepared pendingCameraUri is passed back as a one-element array; a
            // cancel gives null.
            if (resultCode == RESULT_OK) results = data != null && data.getData() != null ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : pendingCameraUri != null ? new Uri[] { pendingCameraUri } : null;
            // Only the onReceiveValue call depends on the if; clearing both fields and returning
            // always happen.
            if (filePathCallback != null) filePathCallback.onReceiveValue(results); filePathCallback = null; pendingCameraUri = null; return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void injectBarcode(String mode, String value) {
        // The && guard makes the call a no-op if the page has not defined the handler yet.
        String js = "window.arfaBarcodeFromNative && window.arfaBarcodeFromNative(" + jsQuote(mode) + "," + jsQuote(value) + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    private void injectHardwareScan(String value) {
        String js = "window.arfaHardwareScan && window.arfaHardwareScan(" + jsQuote(value) + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Backslashes are escaped first so the escapes added for quotes and newlines are not doubled;
     * carriage returns are dropped and null becomes "". Example: a"b, newline, c gives the literal
     * "a\"b\nc".
     */
    private static String jsQuote(String value) { String v = value == null ? "" : value; return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""; }

    /**
     * Keys are tried in order, and the first present key with a non-null value wins. Byte arrays
     * are decoded with the platform default charset, and other values go through String.valueOf. A
     * null intent or no matching key gives null.
     */
    private String firstExtra(android.content.Intent intent, String... keys) {
        if (intent == null) return null;
        for (String key : keys) if (intent.hasExtra(key)) { Object value = intent.getExtras() != null ? intent.getExtras().get(key) : null; if (value instanceof byte[]) return new String((byte[]) value); if (value != null) return String.valueOf(value); }
        return null;
    }

    /**
     * Handles scan broadcasts from hardware scanners; blank values are ignored and others are
     * trimmed before being sent to the page.
     */
    private final BroadcastReceiver scannerReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, android.content.Intent intent) {
            String value = firstExtra(intent, "com.symbol.datawedge.data_string", "SCAN_BARCODE1", "barcode_string", "data", "decode_data", "scannerdata");
            if (value != null && !value.trim().isEmpty()) injectHardwareScan(value.trim());
        }
    };

    private void registerScannerReceivers() {
        IntentFilter filter = new IntentFilter();
        // One receiver listens for four scan broadcast actions, each with a different set of extra
        // keys that firstExtra searches.
        filter.addAction("com.zenlelio.depoterminal.SCAN"); filter.addAction("nlscan.action.SCANNER_RESULT"); filter.addAction("com.honeywell.decode.intent.action.EDIT_DATA"); filter.addAction("android.intent.ACTION_DECODE_DATA");
        // From Android 13 a runtime receiver must declare whether it is exported;
        // RECEIVER_EXPORTED lets broadcasts from other apps, such as a scanner service, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(scannerReceiver, filter, Context.RECEIVER_EXPORTED); else registerReceiver(scannerReceiver, filter);
    }

    /**
     * Tracks the default network only; each change is passed on to the page on the UI thread as an
     * online or offline call.
     */
    private void registerConnectivityCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { runOnUiThread(() -> web.evaluateJavascript("window.arfaNativeOnline && window.arfaNativeOnline()", null)); }
            @Override public void onLost(Network network) { runOnUiThread(() -> web.evaluateJavascript("window.arfaNativeOffline && window.arfaNativeOffline()", null)); }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) { return super.dispatchKeyEvent(event); }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // evaluateJavascript hands back a JSON-encoded result, so '1' arrives as "\"1\"". A true
        // result means the page handled Back. A missing handler yields '0', so the default Back
        // runs.
        web.evaluateJavascript("window.arfaHandleBack ? (window.arfaHandleBack() ? '1' : '0') : '0'", result -> { if ("\"1\"".equals(result)) return; runOnUiThread(MainActivity.super::onBackPressed); });
    }

    @Override protected void onDestroy() {
        // Each unregister failure is swallowed so the rest of the teardown still runs.
        try { unregisterReceiver(scannerReceiver); } catch (Exception ignored) {}
        try { if (connectivityManager != null && networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        // destroyed is set before the WebView is destroyed, so queued UI callbacks skip it;
        // shutdownNow interrupts running workers and drops queued tasks.
        destroyed = true; requests.shutdownNow(); pendingReport = null;
        if (web != null) web.destroy();
        if (store != null) store.close();
        super.onDestroy();
    }

    /**
     * The boolean prints as true or false, and JSONObject.quote yields a valid JS string literal
     * for the message.
     */
    private void reportMessage(boolean saved, String message) { runOnUiThread(() -> { if (!destroyed && web != null) web.evaluateJavascript("window.arfaReportSaved && window.arfaReportSaved(" + saved + "," + JSONObject.quote(message) + ")", null); }); }
    /**
     * The id is quoted, and the JSON text of result is itself a valid JS object literal, so the
     * page receives a parsed object.
     */
    private void reply(String id, JSONObject result) { runOnUiThread(() -> { if (!destroyed && web != null) web.evaluateJavascript("window.arfaNativeResponse && window.arfaNativeResponse(" + JSONObject.quote(id) + "," + result.toString() + ")", null); }); }
    /**
     * The network flag tells the page whether the failure concerns connectivity, as opposed to
     * size, busy or invalid-request errors.
     */
    private JSONObject errorResponse(String code, String message, boolean network) { JSONObject result = new JSONObject(); try { result.put("error", code); result.put("message", message); result.put("network", network); } catch (Exception ignored) {} return result; }

    /**
     * A single kv table keyed by k; every method is synchronized, so bridge threads calling get,
     * put and remove are serialized on this instance.
     */
    static class SQLiteStore extends SQLiteOpenHelper {
        SQLiteStore(Context context) { super(context, "arfa_depo_terminal.db", null, 1); }
        @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT PRIMARY KEY, v TEXT NOT NULL, updated_at INTEGER NOT NULL)"); }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        /**
         * A missing key returns "", so an absent key and an empty stored value look the same to
         * the page.
         */
        synchronized String get(String key) { Cursor c = null; try { c = getReadableDatabase().rawQuery("SELECT v FROM kv WHERE k=? LIMIT 1", new String[] { key }); return c.moveToFirst() ? c.getString(0) : ""; } finally { if (c != null) c.close(); } }
        /**
         * INSERT OR REPLACE on the primary key overwrites an existing row, and null is stored as
         * "" because v is NOT NULL; updated_at is epoch milliseconds.
         */
        synchronized void put(String key, String value) { getWritableDatabase().execSQL("INSERT OR REPLACE INTO kv(k,v,updated_at) VALUES(?,?,?)", new Object[] { key, value == null ? "" : value, System.currentTimeMillis() }); }
        synchronized void remove(String key) { getWritableDatabase().delete("kv", "k=?", new String[] { key }); }
    }

    public class AndroidBridge {
        @JavascriptInterface public void request(String id, String payload) {
            // Ids must look like r12_3; anything else is dropped silently because there is no
            // usable id to reply to.
            if (id == null || !id.matches("r[0-9]+_[0-9]+")) return;
            if (payload == null || payload.length() > 2_200_000) { reply(id, errorResponse("SIZE", "İstek boyutu sınırı aşıldı.", false)); return; }
            // The payload is parsed on a worker, header values are flattened to strings with
            // optString, and the body defaults to "{}". The call goes to NativeHttp.send, and its
            // status and body are sent back. Specific catches come before Exception: timeouts map
            // to TIMEOUT, DNS failures to DNS, TLS failures to TLS, IllegalArgumentException to
            // INVALID_REQUEST with its message, and everything else to NETWORK.
            try { requests.execute(() -> { try { JSONObject message = new JSONObject(payload); JSONObject rawHeaders = message.optJSONObject("headers"); Map<String, String> headers = new HashMap<>(); if (rawHeaders != null) { java.util.Iterator<String> keys = rawHeaders.keys(); while (keys.hasNext()) { String key = keys.next(); headers.put(key, rawHeaders.optString(key)); } } JSONObject body = message.optJSONObject("body"); NativeHttp.Result response = NativeHttp.send(message.optString("kind"), message.optString("erp"), message.optString("action"), headers, body == null ? "{}" : body.toString()); JSONObject out = new JSONObject(); out.put("status", response.status); out.put("body", response.body); reply(id, out); } catch (SocketTimeoutException timeout) { reply(id, errorResponse("TIMEOUT", "ERP yanıt süresi doldu. Baskı isteğini kontrol etmeden yeniden oluşturmayın.", true)); } catch (UnknownHostException dns) { reply(id, errorResponse("DNS", "Sunucu adı çözümlenemedi. ERP adresini ve ağı kontrol edin.", true)); } catch (javax.net.ssl.SSLException tls) { reply(id, errorResponse("TLS", "HTTPS sertifikası veya TLS bağlantısı doğrulanamadı.", true)); } catch (IllegalArgumentException invalid) { reply(id, errorResponse("INVALID_REQUEST", invalid.getMessage(), false)); } catch (Exception network) { reply(id, errorResponse("NETWORK", "ERP bağlantısı tamamlanamadı. Adres, port ve ağ bağlantısını kontrol edin.", true)); } }); }
            catch (RejectedExecutionException busy) { reply(id, errorResponse("BUSY", "Bağlantı kuyruğu dolu. Mevcut işlemin bitmesini bekleyin.", false)); }
        }
        /**
         * Sets the clipboard on the UI thread.
         */
        @JavascriptInterface public void copyText(String text) { runOnUiThread(() -> { ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); if (manager != null) manager.setPrimaryClip(ClipData.newPlainText("ARFA cihaz kodu", text)); }); }
        /**
         * Accepts only names such as ARFA_DEPO_STOCK_COUNT.json, content of at most 1,048,576
         * chars that parses as a JSON object; other input is ignored without a message. On the UI
         * thread, a report already awaiting its picker blocks this one. Otherwise the bytes are
         * kept in UTF-8 and the create-document picker opens, and onActivityResult writes them.
         */
        @JavascriptInterface public void saveReport(String fileName, String content) { if (fileName == null || !fileName.matches("ARFA_DEPO_[A-Z_]+\\.json") || content == null || content.length() > 1_048_576) return; try { new JSONObject(content); } catch (Exception invalid) { return; } runOnUiThread(() -> { if (pendingReport != null) { reportMessage(false, "Önce açık rapor kaydetme penceresini tamamlayın."); return; } pendingReport = content.getBytes(StandardCharsets.UTF_8); android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(android.content.Intent.CATEGORY_OPENABLE); intent.setType("application/json"); intent.putExtra(android.content.Intent.EXTRA_TITLE, fileName); try { startActivityForResult(intent, REPORT_REQUEST); } catch (Exception noApp) { pendingReport = null; reportMessage(false, "Bu cihazda dosya kaydetme uygulaması bulunamadı."); } }); }
        @JavascriptInterface public String getVersion() { return VERSION; }
        /**
         * Uses ANDROID_ID when the platform returns one; otherwise a random UUID is stored on
         * first use and reused afterwards. The result is upper-cased and prefixed with DEPOTERM-.
         */
        @JavascriptInterface public String getMachineId() { String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); if (id == null || id.trim().isEmpty()) { id = store.get("arfa_depo_machine_fallback_v4512"); if (id.isEmpty()) { id = UUID.randomUUID().toString(); store.put("arfa_depo_machine_fallback_v4512", id); } } return "DEPOTERM-" + id.toUpperCase(); }
        /**
         * These three calls pass straight through to the synchronized store on the bridge thread.
         */
        @JavascriptInterface public String getStore(String key) { return store.get(key); }
        @JavascriptInterface public void putStore(String key, String value) { store.put(key, value); }
        @JavascriptInterface public void removeStore(String key) { store.remove(key); }
        @JavascriptInterface public void scanBarcode(String mode) { startNativeScan(mode); }
        @JavascriptInterface public void showKeyboard() { showSoftKeyboard(); }
        @JavascriptInterface public void hideKeyboard() { hideSoftKeyboard(); }
        /**
         * Reports only whether an active network exists, not whether it actually reaches a server.
         */
        @JavascriptInterface public boolean isOnline() { if (connectivityManager == null) return false; return connectivityManager.getActiveNetwork() != null; }
    }
}
