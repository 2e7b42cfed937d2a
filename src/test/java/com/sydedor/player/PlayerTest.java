/*
 * Boots the player through Device.start before every test and drives it as the device and the page
 * would, checking the window state, the media server in the bridge's WebView client, and the
 * SignageNative plugin. call() posts a bridge message to the JavaScript interface named
 * "androidBridge", drains every looper, and reads the reply out of the last JavaScript the WebView
 * evaluated; ok() and error() then split success from failure. request() hands synthetic GET
 * requests straight to the bridge's client, so status, headers and body are checked without a
 * network. Files land in the activity's files directory, with a media subdirectory created at
 * setup.
 */
package com.sydedor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The player's jobs, through MainActivity as boot starts it and SignageNative as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private File files;
    private File media;
    /**
     * Counts calls within one test so that each reply can be matched to its request; JUnit builds
     * a new instance per test, so ids restart at 1.
     */
    private int callbackId;

    /**
     * Each test gets its own booted, created, started and resumed activity, and a media directory;
     * mkdirs is harmless when the directory already exists.
     */
    @Before
    public void start() {
        controller = Device.start();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        files = activity.getFilesDir();
        media = new File(files, "media");
        media.mkdirs();
    }

    /** Posts a call as the page does and returns the reply that reaches the page. */
    private JSONObject call(String method, String options) throws Exception {
        // Pre-increment, so the first call of a test sends id "1".
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"SignageNative\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        // Three passes over every looper let work that hops from one looper to another and back
        // finish before the reply is read; a single pass could leave the follow-up work still
        // queued.
        for (int i = 0; i < 3; i++) for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        // The reply reaches the page as a function call, so the JSON argument is the text between
        // the first '(' and the last ')'. For example, f({"a":1}) gives {"a":1}, and parentheses
        // inside the JSON survive because the end is found with lastIndexOf.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // Fails if the evaluated script is a stale reply to an earlier call.
        assertEquals(id, reply.getString("callbackId"));
        return reply;
    }

    private JSONObject ok(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        // The whole reply is the failure message, so a failed test shows the plugin's error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // Null when a successful reply carries no data.
        return reply.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private boolean screenKeptOn() {
        // Bit test on the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private boolean barsHidden() {
        // The bars count as hidden only when none of the system-bar types are still requested
        // visible.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0;
    }

    @Test
    public void bootStartsTheLauncherActivity() {
        assertEquals(MainActivity.class.getName(), Device.boot().getComponent().getClassName());
    }

    @Test
    public void launchRunsTheBridgeInKioskModeAndReappliesIt() throws Exception {
        assertTrue(activity.getBridge().getPlugin("SignageNative") != null);
        assertTrue(activity.getBridge().getWebViewClient() instanceof MediaWebViewClient);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue(new String(request("/", null).getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>"));
        assertTrue(screenKeptOn());
        assertTrue(barsHidden());
        // Bars swiped into view are hidden again on focus and on resume.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertTrue(barsHidden());
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        controller.pause().resume();
        assertTrue(barsHidden());
        // A stored "off" is what focus re-applies.
        activity.applyKioskMode(false);
        activity.onWindowFocusChanged(true);
        assertFalse(barsHidden());
    }

    private WebResourceResponse media(String name, String range) {
        return request(MediaWebViewClient.MEDIA_PATH + name, range);
    }

    /** A request as the WebView sends it to the bridge's client. */
    private WebResourceResponse request(String path, String range) {
        // The Range header is sent only when a range is given; null means a plain request.
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
        Uri url = Uri.parse("https://localhost" + path);
        // Only the members the client reads are implemented; every request is a GET that is not
        // for the main frame.
        return activity.getBridge().getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    private static int bodyLength(WebResourceResponse response) throws Exception {
        // Reads the whole stream, so each response can be measured only once.
        return response.getData().readAllBytes().length;
    }

    @Test
    public void mediaIsServedWithRanges() throws Exception {
        // The 70-byte file starts with the signature that the assertion below expects to be served
        // as image/png, and its last byte is 42, so the suffix range can be checked by value.
        byte[] png = new byte[70];
        byte[] magic = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        System.arraycopy(magic, 0, png, 0, magic.length);
        png[69] = 42;
        Files.write(new File(media, "a.png").toPath(), png);

        WebResourceResponse whole = media("a.png", null);
        assertEquals(200, whole.getStatusCode());
        assertEquals("image/png", whole.getMimeType());
        assertEquals(70, bodyLength(whole));

        // Inclusive bounds: 8 to 15 is 8 bytes.
        WebResourceResponse closed = media("a.png", "bytes=8-15");
        assertEquals(206, closed.getStatusCode());
        assertEquals("bytes 8-15/70", closed.getResponseHeaders().get("Content-Range"));
        assertEquals(8, bodyLength(closed));
        // An open end runs to the last byte: 60 to 69 is 10 bytes.
        WebResourceResponse open = media("a.png", "bytes=60-");
        assertEquals("bytes 60-69/70", open.getResponseHeaders().get("Content-Range"));
        assertEquals(10, bodyLength(open));
        // A suffix of 1 is the last byte alone, 69 to 69, whose value is 42.
        WebResourceResponse suffix = media("a.png", "bytes=-1");
        assertEquals("bytes 69-69/70", suffix.getResponseHeaders().get("Content-Range"));
        assertEquals(42, suffix.getData().read());
        // An end past the file is clamped to 69, giving all 70 bytes.
        assertEquals(70, bodyLength(media("a.png", "bytes=0-9999")));

        // A start equal to the length, 70, cannot be satisfied.
        assertEquals(416, media("a.png", "bytes=70-").getStatusCode());
        // A start after the end is unsatisfiable as well, and the header then gives only the total
        // size.
        assertEquals("bytes */70", media("a.png", "bytes=9-8").getResponseHeaders().get("Content-Range"));
        // A multi-range request is not split; the whole file comes back with 200.
        assertEquals(200, media("a.png", "bytes=0-1,5-9").getStatusCode());
        // The encoded slash decodes to a name with a directory in it, which is refused, as is a
        // name beginning with "..".
        assertEquals(400, media("x%2Fa.png", null).getStatusCode());
        assertEquals(400, media("..a.png", null).getStatusCode());
        assertEquals(404, media("b.png", null).getStatusCode());
        // Unreadable contents: the media path answers 500 rather than falling through.
        Files.createSymbolicLink(new File(media, "bad").toPath(), Paths.get("/proc/self/mem"));
        assertEquals(500, media("bad", null).getStatusCode());
    }

    @Test
    public void mediaTypeComesFromMagicBytes() throws Exception {
        // The .png name is ignored: the type comes from the leading bytes of the contents.
        Files.write(new File(media, "clip.png").toPath(), "\0\0\0\u0018ftypmp42....".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(media, "short.png").toPath(), new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47});
        assertEquals("video/mp4", media("clip.png", null).getMimeType());
        assertEquals("application/octet-stream", media("short.png", null).getMimeType());
    }

    @Test
    public void filesStayInsideTheFilesDirectory() throws Exception {
        // Relative paths resolve under the files directory, and ensureDir creates the missing
        // parents.
        ok("ensureDir", "{\"path\":\"cache/a\"}");
        assertTrue(ok("exists", "{\"path\":\"cache/a\"}").getBoolean("exists"));
        ok("writeFile", "{\"path\":\"cache/a/one.txt\",\"dataBase64\":\"" + base64("hello") + "\"}");
        // An absolute path inside the files directory is accepted as well.
        JSONObject stat = ok("stat", "{\"path\":\"" + new File(files, "cache/a/one.txt") + "\"}");
        assertEquals(5, stat.getLong("size"));
        assertTrue(stat.getLong("mtimeMs") > 0);
        // A missing path reports size 0 rather than an error.
        assertEquals(0, ok("stat", "{\"path\":\"nothing\"}").getLong("size"));
        // The rename succeeds although cache/b does not exist yet, and listDir then finds the file
        // there.
        ok("rename", "{\"from\":\"cache/a/one.txt\",\"to\":\"cache/b/two.txt\"}");
        assertEquals("[\"two.txt\"]", ok("listDir", "{\"path\":\"cache/b\"}").getJSONArray("names").toString());
        // Listing a missing directory gives an empty array, not an error.
        assertEquals("[]", ok("listDir", "{\"path\":\"nothing\"}").getJSONArray("names").toString());
        // A directory that still holds a file cannot be removed.
        assertTrue(error("remove", "{\"path\":\"cache/b\"}").startsWith("Could not delete"));
        ok("remove", "{\"path\":\"cache/b/two.txt\"}");
        assertFalse(ok("exists", "{\"path\":\"cache/b/two.txt\"}").getBoolean("exists"));
        assertTrue(error("rename", "{\"from\":\"missing\",\"to\":\"cache/c\"}").startsWith("Could not rename"));

        // The path is normalised before it is checked, so ".." steps that leave the files
        // directory are refused.
        assertTrue(error("exists", "{\"path\":\"media/../../x\"}").startsWith("Path escapes app storage"));
        // The files path with "2" appended is a sibling that shares the files directory's name as
        // a prefix, and it is refused all the same.
        assertTrue(error("writeFile", "{\"path\":\"" + files + "2/x\"}").startsWith("Path escapes app storage"));
        assertEquals("Path is required", error("ensureDir", "{}"));
    }

    @Test
    public void fileContentsAreWrittenReadAndAppended() throws Exception {
        ok("writeFile", "{\"path\":\"state.json\",\"dataBase64\":\"" + base64("old") + "\"}");
        assertEquals(base64("old"), ok("readFile", "{\"path\":\"state.json\"}").getString("dataBase64"));
        // The atomic write goes through a sibling ".tmp" file, which must be gone once the call
        // returns.
        ok("writeFileAtomic", "{\"path\":\"state.json\",\"dataBase64\":\"" + base64("new") + "\"}");
        assertEquals("new", new String(Files.readAllBytes(new File(files, "state.json").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(files, "state.json.tmp").exists());
        // "new" is 3 bytes and "more" is 4, so the reply gives the new length, 7.
        assertEquals(7, ok("appendFile", "{\"path\":\"state.json\",\"dataBase64\":\"" + base64("more") + "\"}").getLong("size"));
        // Bad Base64 is rejected before the file is opened.
        error("writeFile", "{\"path\":\"state.json\",\"dataBase64\":\"A\"}");
        // Still 7 bytes, so the failed write left the file untouched.
        assertEquals(7, new File(files, "state.json").length());
        assertTrue(error("readFile", "{\"path\":\"nothing\"}").startsWith("No such file"));
    }

    @Test
    public void sha256OfAFile() throws Exception {
        ok("writeFile", "{\"path\":\"abc\",\"dataBase64\":\"" + base64("abc") + "\"}");
        // The expected lowercase hex digest of the three bytes "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            ok("sha256File", "{\"path\":\"abc\"}").getString("hash"));
        assertTrue(error("sha256File", "{\"path\":\"nothing\"}").startsWith("No such file"));
    }

    @Test
    public void diskSpaceOfTheFilesDirectory() throws Exception {
        // 100 total blocks, 40 free, 30 available: freeBytes must come from the 30 available
        // blocks, not the 40 free ones.
        ShadowStatFs.registerStats(files, 100, 40, 30);
        // The path does not exist, yet the reply still carries the files directory's figures.
        JSONObject space = ok("diskSpace", "{\"path\":\"not/yet\"}");
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, space.getLong("totalBytes"));
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, space.getLong("freeBytes"));
    }

    @Test
    public void dataDirIsTheFilesDirectory() throws Exception {
        assertEquals(files.getAbsolutePath(), ok("dataDir", "{}").getString("path"));
    }

    @Test
    public void deviceInfoDetectsTelevisions() throws Exception {
        JSONObject info = ok("deviceInfo", "{}");
        assertEquals("1.0.0", info.getString("appVersion"));
        assertEquals(35, info.getInt("sdkInt"));
        assertFalse(info.getBoolean("isTelevision"));
        // The leanback system feature is what marks the device as a television.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(ok("deviceInfo", "{}").getBoolean("isTelevision"));
    }

    @Test
    public void setKioskModeTurnsKeepScreenOnAndImmersiveTogether() throws Exception {
        // One switch turns off keep-screen-on and hides no bars.
        ok("setKioskMode", "{\"enabled\":false}");
        assertFalse(screenKeptOn());
        assertFalse(barsHidden());
        // With "enabled" omitted, kiosk mode is turned on.
        ok("setKioskMode", "{}");
        assertTrue(screenKeptOn());
        assertTrue(barsHidden());
    }

    @Test
    public void restartAppResolvesBeforeItRelaunches() throws Exception {
        // The relaunch and exit wait 500 ms on the main looper, whose clock the test never moves.
        ok("restartApp", "{}");
        // The reply has already arrived while the relaunch is still a scheduled task on the main
        // looper.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }
}
