/*
 * Capacitor plugin that gives the web layer file operations, device details, kiosk control and an
 * app restart. Each method taking a path passes it through resolve first. resolve anchors relative
 * paths at rootDir, set in load to the app's files directory, and rejects any path whose canonical
 * form lies outside it. Calls resolve with a JSObject or reject through reject with the exception
 * message. File contents cross the bridge as Base64 without line breaks. Kiosk and restart work
 * through the hosting MainActivity on the main thread.
 */
package com.sydedor.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Native file, platform, and kiosk operations for the player.
 *
 * Paths may be absolute or relative to the app's internal files directory,
 * and must stay inside that directory.
 */
@CapacitorPlugin(name = "SignageNative")
public class SignageNativePlugin extends Plugin {

    /**
     * Read buffer size, 64 KiB, used when hashing files.
     */
    private static final int BUFFER_BYTES = 64 * 1024;

    /**
     * Assigned in load; it is both the base for relative paths and the boundary that resolve
     * enforces.
     */
    private File rootDir;

    @Override
    public void load() {
        rootDir = getContext().getFilesDir();
    }

    /** Resolve a path, requiring it to stay inside the app's files directory. */
    private File resolve(String requested) throws IOException {
        if (requested == null || requested.isEmpty()) throw new IOException("Path is required");
        File file = new File(requested);
        if (!file.isAbsolute()) {
            file = new File(rootDir, requested);
        }
        String root = rootDir.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        if (!canonical.equals(root) && !canonical.startsWith(root + File.separator)) {
            throw new IOException("Path escapes app storage: " + requested);
        }
        return new File(canonical);
    }

    private void reject(PluginCall call, Exception error) {
        String message = error.getMessage();
        // Falls back to toString when the exception has no message, so the rejection always
        // carries text.
        call.reject(message == null ? error.toString() : message);
    }

    // ----- filesystem -----

    @PluginMethod
    public void ensureDir(PluginCall call) {
        try {
            File dir = resolve(call.getString("path"));
            // mkdirs can return false when the directory appeared in the meantime, so isDirectory
            // is the last check. A path that already exists passes even if it is a plain file.
            if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Could not create directory: " + dir);
            }
            call.resolve();
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void exists(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            JSObject result = new JSObject();
            result.put("exists", file.exists());
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void stat(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            JSObject result = new JSObject();
            result.put("exists", file.exists());
            // A missing file reports size and mtimeMs as 0 instead of failing; mtimeMs is
            // milliseconds since the epoch.
            result.put("size", file.exists() ? file.length() : 0L);
            result.put("mtimeMs", file.exists() ? file.lastModified() : 0L);
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void listDir(PluginCall call) {
        try {
            File dir = resolve(call.getString("path"));
            // list returns null for a missing path or a non-directory, which becomes an empty
            // names array rather than an error. Entries are bare names, not paths.
            String[] names = dir.list();
            List<String> listed = new ArrayList<>();
            if (names != null) for (String name : names) listed.add(name);
            JSObject result = new JSObject();
            result.put("names", new JSONArray(listed));
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            // Removing a missing path succeeds. File.delete removes only files and empty
            // directories, so a non-empty directory ends in the Could not delete error.
            if (file.exists() && !file.delete()) {
                throw new IOException("Could not delete: " + file);
            }
            call.resolve();
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void rename(PluginCall call) {
        try {
            File from = resolve(call.getString("from"));
            // Both ends pass through resolve. The destination's parent directories are created
            // first, and a false result from renameTo becomes an error.
            File to = resolve(call.getString("to"));
            File parent = to.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            if (!from.renameTo(to)) {
                throw new IOException("Could not rename " + from + " to " + to);
            }
            call.resolve();
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void readFile(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            if (!file.exists()) throw new IOException("No such file: " + file);
            long length = file.length();
            // The whole file is loaded into one array, so sizes above Integer.MAX_VALUE are
            // refused before allocating. The loop is needed because a read may return fewer bytes
            // than asked, and it stops early at end of stream.
            if (length > Integer.MAX_VALUE) {
                throw new IOException("File is too large to read: " + file);
            }
            byte[] bytes = new byte[(int) length];
            try (FileInputStream in = new FileInputStream(file)) {
                int offset = 0;
                while (offset < bytes.length) {
                    int read = in.read(bytes, offset, bytes.length - offset);
                    if (read < 0) break;
                    offset += read;
                }
            }
            JSObject result = new JSObject();
            // NO_WRAP keeps the Base64 text on one line, the same form the write methods decode.
            result.put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void writeFile(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            byte[] bytes = Base64.decode(call.getString("dataBase64", ""), Base64.NO_WRAP);
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(bytes);
                // sync forces the bytes to the storage device before the call resolves, so success
                // on the web side means the data was flushed.
                out.getFD().sync();
            }
            call.resolve();
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void writeFileAtomic(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // The full content is written and synced to a sibling .tmp file first, so the target
            // is never left holding a partly written file. If the direct rename fails, the target
            // is deleted and the rename retried. If that also fails, the temp file is removed and
            // the call rejects.
            File temp = new File(file.getAbsolutePath() + ".tmp");
            byte[] bytes = Base64.decode(call.getString("dataBase64", ""), Base64.NO_WRAP);
            try (FileOutputStream out = new FileOutputStream(temp, false)) {
                out.write(bytes);
                out.getFD().sync();
            }
            // If the rename fails, delete the target and try once more.
            if (!temp.renameTo(file)) {
                if (!file.delete() || !temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Could not replace " + file);
                }
            }
            call.resolve();
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void appendFile(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            byte[] bytes = Base64.decode(call.getString("dataBase64", ""), Base64.NO_WRAP);
            // Opens in append mode, creating the file if it is absent. Unlike writeFile it does
            // not sync, and it resolves with the file length after the append.
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            }
            JSObject result = new JSObject();
            result.put("size", file.length());
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void sha256File(PluginCall call) {
        try {
            File file = resolve(call.getString("path"));
            if (!file.exists()) throw new IOException("No such file: " + file);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[BUFFER_BYTES];
            try (FileInputStream in = new FileInputStream(file)) {
                int read;
                // Streams the file through the digest in BUFFER_BYTES chunks, so large media need
                // not fit in memory. Each of the 32 digest bytes is formatted with %02x, giving 64
                // lowercase hex characters.
                while ((read = in.read(buffer)) > 0) {
                    sha.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) {
                hex.append(String.format("%02x", b));
            }
            JSObject result = new JSObject();
            result.put("hash", hex.toString());
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void diskSpace(PluginCall call) {
        try {
            File target = resolve(call.getString("path"));
            // StatFs needs a path that exists, so a target not yet created falls back to rootDir.
            // Both counts describe the whole filesystem holding that path, and freeBytes is the
            // space available to apps.
            File anchor = target.exists() ? target : rootDir;
            StatFs stat = new StatFs(anchor.getAbsolutePath());
            JSObject result = new JSObject();
            result.put("freeBytes", stat.getAvailableBytes());
            result.put("totalBytes", stat.getTotalBytes());
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void dataDir(PluginCall call) {
        JSObject result = new JSObject();
        // Absolute path of the directory that relative paths in the other calls are resolved
        // against.
        result.put("path", rootDir.getAbsolutePath());
        call.resolve(result);
    }

    // ----- device, lifecycle, kiosk -----

    @PluginMethod
    public void deviceInfo(PluginCall call) {
        try {
            Context context = getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            String appVersion;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // versionName comes from the installed package; if the lookup fails, the result is
                // reported as unknown.
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException error) {
                appVersion = "unknown";
            }
            JSObject result = new JSObject();
            result.put("model", Build.MODEL);
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("osVersion", Build.VERSION.RELEASE);
            result.put("sdkInt", Build.VERSION.SDK_INT);
            result.put("isTelevision", isTelevision(context));
            result.put("appVersion", appVersion);
            result.put("screenWidth", metrics.widthPixels);
            result.put("screenHeight", metrics.heightPixels);
            call.resolve(result);
        } catch (Exception error) {
            reject(call, error);
        }
    }

    /**
     * Reports true if the device declares the leanback or television feature, or if the current UI
     * mode type is television.
     */
    private boolean isTelevision(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || pm.hasSystemFeature("android.hardware.type.television")) {
            return true;
        }
        int mode = context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_TYPE_MASK;
        return mode == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @PluginMethod
    public void setKioskMode(PluginCall call) {
        // Defaults to true when enabled is not given.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        // The cast needs the host activity to be MainActivity, which owns applyKioskMode and the
        // kiosk state.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            call.reject("No activity");
            return;
        }
        // Window flags are changed on the UI thread, and the call resolves only after both changes
        // are applied there. Turning kiosk off also clears keep-screen-on, so the display may
        // sleep again.
        activity.runOnUiThread(() -> {
            if (enabled) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            activity.applyKioskMode(enabled);
            call.resolve();
        });
    }

    @PluginMethod
    public void restartApp(PluginCall call) {
        try {
            Context context = getContext();
            Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) {
                throw new IOException("No launch intent for this package");
            }
            // NEW_TASK together with CLEAR_TASK makes the launched activity start in a new task,
            // clearing any existing one.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Resolve first, then relaunch and exit from the UI thread once the
            // promise has had a chance to be delivered.
            call.resolve();
            // After 500 ms on the main looper, it hands the launch to the system, then finishes
            // the current activity and ends the process with exit code 0, in that order.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                context.startActivity(launch);
                if (getActivity() != null) getActivity().finish();
                Runtime.getRuntime().exit(0);
            }, 500);
        } catch (Exception error) {
            reject(call, error);
        }
    }
}
