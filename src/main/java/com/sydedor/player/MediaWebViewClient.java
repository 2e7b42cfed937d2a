/*
 * Intercepts WebView requests whose URL path starts with MEDIA_PATH and answers them from files in
 * mediaDir; every other request goes to the Capacitor client. serve checks the name, picks a MIME
 * type from the file's first bytes with sniffMimeType, and parses an optional single Range header.
 * It then opens the file, skips to the start offset and wraps the stream with limit so only the
 * chosen span is sent. Errors return as empty responses carrying only a status, and any exception
 * while serving becomes a 500.
 */
package com.sydedor.player;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves downloaded media to the WebView under the path:
 *
 *   /__signage_media__/<fileName>
 *
 * Media is served by intercepting requests on the app's own origin instead of
 * handing the WebView a file:// URL.
 *
 * Also serves Range requests (206), which the WebView uses for <video>
 * seeking and streaming.
 */
public class MediaWebViewClient extends BridgeWebViewClient {
    public static final String MEDIA_PATH = "/__signage_media__/";

    private final File mediaDir;

    public MediaWebViewClient(Bridge bridge, File mediaDir) {
        super(bridge);
        this.mediaDir = mediaDir;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The null check on getUrl avoids reading a path from a missing URL; paths outside the
        // prefix fall through to the bridge's own handling.
        String path = request.getUrl() == null ? null : request.getUrl().getPath();
        if (path != null && path.startsWith(MEDIA_PATH)) {
            try {
                // The text after the prefix is the file name, so /__signage_media__/clip.mp4
                // passes clip.mp4 to serve.
                return serve(path.substring(MEDIA_PATH.length()), request);
            } catch (Exception e) {
                return errorResponse(500, "Internal error");
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse serve(String requested, WebResourceRequest req) throws IOException {
        // Media names are plain file names (never nested), so anything with a
        // separator or a traversal sequence is treated as a bad request.
        if (requested.isEmpty() || requested.contains("/") || requested.contains("\\") || requested.contains("..")) {
            return errorResponse(400, "Bad request");
        }
        // A valid name such as clip.mp4 maps to mediaDir/clip.mp4; a directory or a missing entry
        // gets 404.
        File file = new File(mediaDir, requested);
        if (!file.exists() || !file.isFile()) {
            return errorResponse(404, "Not found");
        }
        String mime = sniffMimeType(file);
        // length supplies both the Content-Range total and the default inclusive end. For an empty
        // file end starts at -1, so the body limit is -1 - 0 + 1 = 0 bytes and an unranged request
        // gets an empty 200.
        long length = file.length();

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        headers.put("Cache-Control", "private, max-age=31536000, immutable");

        long start = 0;
        long end = length - 1; // inclusive
        boolean ranged = false;
        String range = req.getRequestHeaders().get("Range");
        // Only a value starting with bytes= is parsed, split once on the first dash. For a
        // 1000-byte file, bytes=100- gives start 100 and end 999, bytes=-300 gives start 700 and
        // end 999, and bytes=- leaves 0 to 999 but still counts as ranged.
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", 2);
            try {
                if (!parts[0].isEmpty()) {
                    start = Long.parseLong(parts[0].trim());
                    if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                        end = Long.parseLong(parts[1].trim());
                    }
                } else if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    // Suffix range: the last N bytes.
                    long suffix = Long.parseLong(parts[1].trim());
                    start = Math.max(0, length - suffix);
                }
                ranged = true;
            } catch (NumberFormatException ignored) {
                ranged = false;
                start = 0;
                end = length - 1;
            }
        }

        if (ranged && (start >= length || start > end)) {
            Map<String, String> invalid = new HashMap<>();
            invalid.put("Content-Range", "bytes */" + length);
            WebResourceResponse resp = new WebResourceResponse(mime, null, emptyStream());
            resp.setStatusCodeAndReasonPhrase(416, "Range Not Satisfiable");
            resp.setResponseHeaders(invalid);
            return resp;
        }

        // An end past the last byte is clamped: bytes=0-4999 on a 1000-byte file sends bytes 0 to
        // 999 with Content-Range bytes 0-999/1000.
        end = Math.min(end, length - 1);

        InputStream stream = new FileInputStream(file);
        if (start > 0) {
            // FileInputStream.skip may skip fewer bytes than asked; loop to be safe.
            long skipped = 0;
            while (skipped < start) {
                long n = stream.skip(start - skipped);
                // A skip that returns zero or less ends the loop, so a stream that cannot advance
                // does not spin forever.
                if (n <= 0) break;
                skipped += n;
            }
        }
        // The body ends at end, so a 206 sends just the bytes that Content-Range names.
        stream = limit(stream, end - start + 1);

        WebResourceResponse response = new WebResourceResponse(mime, null, stream);
        if (ranged) {
            // The header uses the clamped end, so it matches the byte count limit lets through.
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
            response.setStatusCodeAndReasonPhrase(206, "Partial Content");
        } else {
            response.setStatusCodeAndReasonPhrase(200, "OK");
        }
        response.setResponseHeaders(headers);
        return response;
    }

    /** Classify by magic bytes, never by extension. */
    private String sniffMimeType(File file) throws IOException {
        // Reads up to 16 bytes with one read call. A file yielding fewer than 12 bytes, including
        // an empty one where read returns -1, is typed application/octet-stream, since the checks
        // reach as far as byte 11.
        byte[] head = new byte[16];
        int read;
        try (FileInputStream in = new FileInputStream(file)) {
            read = in.read(head);
        }
        if (read < 12) return "application/octet-stream";
        // Signatures are tried in order and the first match wins; a file that matches none falls
        // through to application/octet-stream.
        if (matches(head, 0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) return "image/png";
        if (matches(head, 0, 0xFF, 0xD8, 0xFF)) return "image/jpeg";
        if (matches(head, 0, 0x47, 0x49, 0x46, 0x38)) return "image/gif";
        // "RIFF....WEBP"
        if (matches(head, 0, 0x52, 0x49, 0x46, 0x46) && matches(head, 8, 0x57, 0x45, 0x42, 0x50)) return "image/webp";
        // ISO BMFF container (MP4 / MOV / M4V): bytes 4..7 == "ftyp"
        if (matches(head, 4, 0x66, 0x74, 0x79, 0x70)) return "video/mp4";
        // EBML/Matroska (WebM): 1A 45 DF A3
        if (matches(head, 0, 0x1A, 0x45, 0xDF, 0xA3)) return "video/webm";
        return "application/octet-stream";
    }

    /**
     * Compares buf from offset against the given values as unsigned bytes, masking with 0xFF so
     * values above 0x7F compare correctly. A pattern that would run past the buffer returns false.
     */
    private boolean matches(byte[] buf, int offset, int... bytes) {
        if (offset + bytes.length > buf.length) return false;
        for (int i = 0; i < bytes.length; i++) {
            if ((buf[offset + i] & 0xFF) != bytes[i]) return false;
        }
        return true;
    }

    /**
     * Counts down left on each read. Once it reaches zero, both read methods report end of stream,
     * and the array read never asks the wrapped stream for more than left bytes. Only these two
     * read methods are limited.
     */
    private InputStream limit(InputStream in, long count) {
        return new FilterInputStream(in) {
            private long left = count;

            @Override
            public int read() throws IOException {
                if (left <= 0) return -1;
                int b = super.read();
                if (b >= 0) left--;
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                if (left <= 0) return -1;
                // Math.min of an int and a long yields a long, so the cast back is needed; the
                // value is at most len.
                int n = super.read(buf, off, (int) Math.min(len, left));
                if (n > 0) left -= n;
                return n;
            }
        };
    }

    /**
     * The body is always empty; only the status code and reason phrase carry the error.
     */
    private WebResourceResponse errorResponse(int status, String reason) {
        WebResourceResponse resp = new WebResourceResponse("text/plain", "utf-8", emptyStream());
        resp.setStatusCodeAndReasonPhrase(status, reason);
        return resp;
    }

    private InputStream emptyStream() {
        return new ByteArrayInputStream(new byte[0]);
    }
}
