package com.zenlelio.depoterminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The ERP request behind AndroidBridge.request. Network exceptions pass through unchanged, since
 * the bridge sorts them into TIMEOUT, DNS, TLS and NETWORK; bad input throws
 * IllegalArgumentException, whose message the page shows.
 */
final class NativeHttp {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private NativeHttp() {}

    static final class Result {
        final int status;
        final String body;
        Result(int status, String body) { this.status = status; this.body = body; }
    }

    /**
     * kind is GET or POST. action is joined to the erp base address with one "/". A POST sends body
     * as UTF-8 JSON unless the headers name another Content-Type. From status 400 on the body is
     * read from the error stream, so the page sees the ERP's own error text.
     */
    static Result send(String kind, String erp, String action, Map<String, String> headers, String body) throws IOException {
        if (!"GET".equals(kind) && !"POST".equals(kind)) throw new IllegalArgumentException("Geçersiz istek türü. GET veya POST kullanın.");
        URI base;
        try { base = new URI(erp); } catch (URISyntaxException invalid) { base = null; }
        if (base == null || base.getHost() == null || !("http".equalsIgnoreCase(base.getScheme()) || "https".equalsIgnoreCase(base.getScheme()))) throw new IllegalArgumentException("ERP adresi geçersiz. http:// veya https:// ile başlayan bir adres girin.");
        String path = action.replaceFirst("^/+", "");
        if (path.isEmpty()) throw new IllegalArgumentException("ERP işlemi boş olamaz.");
        HttpURLConnection connection = (HttpURLConnection) new URL(erp.replaceFirst("/+$", "") + "/" + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(kind);
            boolean contentType = false;
            for (Map.Entry<String, String> header : headers.entrySet()) { connection.setRequestProperty(header.getKey(), header.getValue()); contentType |= "Content-Type".equalsIgnoreCase(header.getKey()); }
            if ("POST".equals(kind)) {
                if (!contentType) connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Result(status, read(in));
        } finally { connection.disconnect(); }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
