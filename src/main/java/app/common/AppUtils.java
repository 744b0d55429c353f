package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import com.dalraria.BuildConfig;
import com.dalraria.CustomApplication;
import com.lightwan.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.auth.Logger;
import app.callback.ReconnectCallback;
import app.ui.dialog.ForceDialog;

/**
 * App-wide helpers. Every setting lives in one store: the default preferences of the application.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Same file name as the default preferences of PreferenceManager, so both read and write the
     * same settings.
     */
    private static SharedPreferences prefs() {
        Context ctx = CustomApplication.instance;
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getPref(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putPref(String key, String value) {
        // apply() writes to disk in the background; readers in this process see the new value at
        // once.
        prefs().edit().putString(key, value).apply();
    }

    /**
     * All entries go in one edit and one apply. A null value removes its key, as SharedPreferences
     * defines for putString.
     */
    public static void saveMap(HashMap<String, String> map) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, String> e : map.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.apply();
    }

    /** A copy of every string setting; SN always holds the device serial. */
    public static HashMap<String, String> getAllPrefs() {
        // Non-string settings are left out of the copy.
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (e.getValue() instanceof String) {
                map.put(e.getKey(), (String) e.getValue());
            }
        }
        if (TextUtils.isEmpty(map.get("SN"))) {
            // SN goes only into the returned copy. getSerialNumber may still save DEVICE_SERIAL.
            map.put("SN", getSerialNumber(CustomApplication.instance));
        }
        return map;
    }

    /** Drops the cached session (token and saved password) after the server refused it. */
    public static void clearSession() {
        // Every other setting, user name included, is kept.
        prefs().edit().remove("TOKEN").remove("PASSWORD").apply();
    }

    public static void setLoggedOut(boolean loggedOut) {
        // Stored as "1" or "0" because getAllPrefs copies string settings only.
        putPref("LOGGED_OUT", loggedOut ? "1" : "0");
    }

    public static void setAutoLoginSkipped(boolean skipped) {
        putPref("AUTO_LOGIN_SKIPPED", skipped ? "1" : "0");
    }

    /** The next sign-in is typed as a first one (after a sign-out or a password change): the saved password goes. */
    public static void setFirstLoginFlag(boolean first) {
        // Passing false changes nothing; no flag is stored.
        if (first) {
            prefs().edit().remove("PASSWORD").apply();
        }
    }

    /** ANDROID_ID, or a random id kept in the settings when the system has none. */
    public static String getSerialNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = getPref("DEVICE_SERIAL", "");
            if (id.isEmpty()) {
                // A UUID gives 32 hex digits once its 4 hyphens are removed. The first 16 are
                // saved, so later calls return the same id.
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                putPref("DEVICE_SERIAL", id);
            }
        }
        return id;
    }

    /** OUTERAUTH "1" = SSO, "2" = DingTalk. */
    public static boolean isThirdPartyUser() {
        // Unset means "0", which is not a third-party user.
        String outer = getPref("OUTERAUTH", "0");
        return "1".equals(outer) || "2".equals(outer);
    }

    /** A third-party user signs in on the customer screen. */
    public static boolean isCustomerMode() {
        return isThirdPartyUser();
    }

    public static String getUserHint(Context context) {
        String user = isThirdPartyUser() ? getPref("THIRD_PARTY_USER", "") : getPref("USERNAME", "");
        // Two lines: "<username>:<user>" and "<device id>:<serial>".
        return context.getString(R.string.username) + ":" + user + "\n"
                + context.getString(R.string.device_id) + ":" + getSerialNumber(context);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Falls back to the build-time name when the package lookup fails.
            return BuildConfig.VERSION_NAME;
        }
    }

    public static String ellipsize(String s, int max) {
        if (s == null) {
            return "";
        }
        // Keeps max characters, then appends "..." (ellipsize("abcdef", 3) gives "abc..."). A
        // result can be max + 3 long, and max must not be negative.
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }

    public static String md5(String s) {
        return hex("MD5", s);
    }

    /** Sign-out signature: hex SHA-256 of the device id. */
    public static String getSignature(String deviceId) {
        return hex("SHA-256", deviceId);
    }

    private static String hex(String algorithm, String s) {
        try {
            // null is hashed as an empty string. The output is lowercase hex: 32 characters for
            // MD5, 64 for SHA-256.
            byte[] d = MessageDigest.getInstance(algorithm).digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Masking gives 0..255, so every byte becomes exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unknown algorithm or charset surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** "12.3 KB/s": value and unit separated by one space. */
    public static String formatSpeed(double bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    public static String formatTraffic(double bytes) {
        return formatBytes(bytes);
    }

    private static String formatBytes(double v) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        // Stops at TB, so larger values stay in TB: 1536 gives "1.5 KB", 500 gives "500 B".
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language.
        return String.format(Locale.US, i == 0 ? "%.0f %s" : "%.1f %s", v, units[i]);
    }

    /** The host of "scheme://host:port/path", "host:port" or "[v6]:port". */
    public static String parseAddress(String address) {
        String s = address == null ? "" : address.trim();
        int i = s.indexOf("://");
        if (i >= 0) {
            s = s.substring(i + 3);
        }
        i = s.indexOf('/');
        if (i >= 0) {
            s = s.substring(0, i);
        }
        if (s.startsWith("[") && s.indexOf(']') > 0) {
            return s.substring(1, s.indexOf(']'));
        }
        i = s.indexOf(':');
        // Only a single colon is taken as a port separator, so an unbracketed IPv6 address such as
        // "fe80::1" is kept whole.
        if (i >= 0 && i == s.lastIndexOf(':')) {
            s = s.substring(0, i);
        }
        return s;
    }

    public static String extractHost(String url) {
        return parseAddress(url);
    }

    public static String getUrlParameter(String url, String key) {
        String value = Uri.parse(url).getQueryParameter(key);
        // A missing parameter gives "" rather than null.
        return value == null ? "" : value;
    }

    /** dp's -m argument: 1 when dp runs under the VPN service, 0 when it runs alone. */
    public static int getDpMode(Context context, boolean inService) {
        return inService ? 1 : 0;
    }

    public static int dp2px(Context context, int dp) {
        // The cast truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static ForceDialog createUpgradeDialog(Activity activity, boolean inLogin, boolean force, String downloadUrl,
                                                  String version, String notes, ReconnectCallback callback) {
        return new ForceDialog(activity, inLogin, force, downloadUrl, version, notes, callback);
    }

    /** Runs the dispatch tool (copied into the files dir at login) with cmd; returns its output. */
    public static String sendCommand(String cmd, Context context) {
        // Run as DpRunner runs the engine: beside libdp.so on SDK 29 and later, else the files dir's copy.
        String tool = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? context.getApplicationInfo().nativeLibraryDir + "/libdispatch.so"
                : context.getFilesDir().getAbsolutePath() + "/dispatch";
        StringBuilder out = new StringBuilder();
        try {
            // stderr is merged into stdout, so the one reader drains both streams.
            Process p = new ProcessBuilder(tool, cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            // Waits only after all output is read; the child cannot block on a full pipe.
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            Logger.error("dispatch " + cmd + ": " + e.getMessage());
            // On failure the caller receives the exception message, not the tool's output.
            return e.getMessage();
        }
        return out.toString();
    }

    public static File diagnosisDir(Context context) {
        return new File(context.getExternalFilesDir(null), "diagnosis");
    }

    /** Writes the dispatch tool's log into the diagnosis folder. */
    public static void dumpDispatchLog(Context context, String fileName) {
        try {
            // The diagnosis folder must already exist (prepareCapture and stopCapture create it).
            // Otherwise the IOException is only logged.
            FileWriter w = new FileWriter(new File(diagnosisDir(context), fileName));
            w.write(sendCommand("get_log", context));
            w.close();
        } catch (IOException e) {
            Logger.error(e.getMessage());
        }
    }

    /** Empties the diagnosis folder, so a pack holds only the new capture. */
    public static void prepareCapture(Context context) {
        File dir = diagnosisDir(context);
        // Created first so listFiles returns a listing rather than null.
        dir.mkdirs();
        deleteChildren(dir);
    }

    /** The engine writes its capture into filesDir/0; old files there are dropped. */
    public static void startCapture(Context context) {
        File dir = new File(context.getFilesDir(), "0");
        dir.mkdirs();
        deleteChildren(dir);
        Logger.info("capture started");
    }

    /** Turns the capture off and copies it and the app logs into the diagnosis folder. */
    public static void stopCapture(Context context) {
        // Capture is turned off in both dp and the engine before the files are copied.
        sendCommand("set_dp_pcap/0", context);
        sendCommand("set_appex_pcapEnable/engine=0 0", context);
        Logger.info("capture stopped");
        // Flushed so buffered log lines are in the files before they are copied.
        Logger.flush();
        File dir = diagnosisDir(context);
        dir.mkdirs();
        copyFiles(new File(context.getFilesDir(), "0"), dir);
        // Copied after the capture, so a log file with the same name replaces a capture file.
        copyFiles(Logger.getLogDir(), dir);
    }

    private static void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Children are deleted first because File.delete fails on a non-empty
                    // directory. dir itself is kept.
                    deleteChildren(f);
                }
                f.delete();
            }
        }
    }

    private static void copyFiles(File from, File to) {
        File[] files = from == null ? null : from.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Only top-level files are copied; subfolders are skipped. Existing files of the same
            // name are overwritten.
            if (!f.isFile()) {
                continue;
            }
            try {
                InputStream in = new FileInputStream(f);
                OutputStream out = new FileOutputStream(new File(to, f.getName()));
                copy(in, out);
                in.close();
                out.close();
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** Zips every file under dir (paths relative to dir) into zipPath. */
    public static void zipDirectory(String dir, String zipPath) throws IOException {
        File root = new File(dir);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            // A missing or unreadable dir still yields a valid, empty archive. The stream is
            // closed even when zipping fails.
            zipInto(zos, root, "");
        } finally {
            zos.close();
        }
    }

    private static void zipInto(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Folders add no entry of their own, so an empty folder does not appear in the
                // archive.
                zipInto(zos, f, prefix + f.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                InputStream in = new FileInputStream(f);
                copy(in, zos);
                in.close();
                zos.closeEntry();
            }
        }
    }
}
