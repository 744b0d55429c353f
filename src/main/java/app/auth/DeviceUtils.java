package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.dalraria.entity.ErrResContent;
import com.dalraria.enums.NetworkType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import app.callback.DiagCallback;
import app.common.AppUtils;

/**
 * The diagnosis run (network and server reachable?) and the upload of the app logs to the server.
 */
public final class DeviceUtils {
    private static final int TIMEOUT_MS = 10000;

    /** The run under way, so a recreated screen can attach itself again. */
    public static volatile DiagnosisTask currentTask;
    public static volatile boolean diagnosing;

    private DeviceUtils() {
    }

    /**
     * One diagnosis run. The listener is held weakly so a closed screen is not kept alive, and
     * startDiagnosis may swap it while the run is under way.
     */
    public static class DiagnosisTask implements Runnable {
        public volatile WeakReference<DiagCallback> listenerRef;
        private final Context context;
        private final boolean checkNetwork;
        private final boolean checkOrch;

        DiagnosisTask(Context context, boolean checkNetwork, boolean checkOrch, DiagCallback listener) {
            this.context = context;
            this.checkNetwork = checkNetwork;
            this.checkOrch = checkOrch;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            // A check that is switched off counts as passed.
            final boolean networkOk = !checkNetwork || isNetworkUp(context);
            // The server check sends the app's logs with the session, so a refused session raises its token event.
            final boolean orchOk = !checkOrch || upload(context, false, true, listenerRef.get());
            Logger.info("diagnosis: network " + (networkOk ? "ok" : "down") + ", server "
                    + (orchOk ? "reachable" : "unreachable"));
            // The result is delivered on the main thread. The running state is cleared there
            // before the listener is called, so the listener may start a new run at once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    diagnosing = false;
                    currentTask = null;
                    // The reference is read only now, so a listener attached later by
                    // startDiagnosis gets the result; one already collected gets nothing.
                    DiagCallback listener = listenerRef.get();
                    if (listener != null) {
                        listener.onDiagnosisEnd(networkOk, orchOk);
                    }
                }
            });
        }
    }

    /** Runs the checks on a background thread; the listener hears onDiagnosisEnd(networkOk, orchOk). */
    public static synchronized void startDiagnosis(Context context, boolean checkNetwork, boolean checkOrch,
                                                   DiagCallback listener) {
        // While a run is under way, a second call only reattaches its listener to that run; its
        // context and check flags are ignored.
        if (diagnosing && currentTask != null) {
            currentTask.listenerRef = new WeakReference<>(listener);
            return;
        }
        diagnosing = true;
        currentTask = new DiagnosisTask(context, checkNetwork, checkOrch, listener);
        new Thread(currentTask).start();
    }

    /**
     * Zips the app logs and POSTs them to AUTHURL's ".../upload" on a background thread. Without
     * mobileUpload, mobile data is not used: the upload is left for later (pref DIAGNOSIS_FAIL "1",
     * which a later manual disconnect retries). orchRequested only names the reason in the log.
     */
    public static void sendDiagnosis(final Context context, final boolean orchRequested, final boolean mobileUpload,
                                     final DiagCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = upload(context, orchRequested, mobileUpload, callback);
                // "1" is stored for any result but success: a mobile-data deferral, a missing
                // address, a refusal or an I/O error.
                AppUtils.putPref("DIAGNOSIS_FAIL", ok ? "0" : "1");
            }
        }).start();
    }

    public static void prepare(Context context) {
        AppUtils.diagnosisDir(context).mkdirs();
    }

    public static boolean isDpDisabled(Context context) {
        return "1".equals(AppUtils.getPref("DP_DISABLED", "0"));
    }

    /**
     * True only on HTTP 200. It blocks on the network, so callers run it on a background thread.
     */
    private static boolean upload(Context context, boolean orchRequested, boolean mobileUpload, DiagCallback callback) {
        Logger.info("diagnosis upload (" + (orchRequested ? "asked by the server" : "retry") + ")");
        if (!mobileUpload && DebugConfig.getNetworkType(context) == NetworkType.MOBILE) {
            Logger.info("diagnosis upload deferred: no upload over mobile data");
            return false;
        }
        String authUrl = AppUtils.getPref("AUTHURL", "");
        // The upload address replaces the last path segment of AUTHURL, e.g. ".../api/auth"
        // becomes ".../api/upload". Without any '/' the upload gives up.
        int pos = authUrl.lastIndexOf('/');
        if (pos < 0) {
            Logger.error("diagnosis upload: no server address");
            return false;
        }
        File zip = new File(AppUtils.diagnosisDir(context), "log_upload.zip");
        try {
            // Flushed first so lines still buffered in the writer are in the zip.
            Logger.flush();
            // The zip's folder may not exist yet.
            prepare(context);
            AppUtils.zipDirectory(Logger.getLogDir().getPath(), zip.getPath());
            HttpURLConnection conn = (HttpURLConnection) new URL(authUrl.substring(0, pos) + "/upload").openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/zip");
            conn.setRequestProperty("X-LW-AUTH-HEADER", AppUtils.getPref("TOKEN", ""));
            conn.setRequestProperty("sn", AppUtils.getSerialNumber(context));
            conn.setRequestProperty("customerId", AppUtils.getPref("CUSTOMERID", ""));
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(zip);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                Logger.info("diagnosis uploaded");
                return true;
            }
            // On a 401 the reason code in the error body picks which token event is raised.
            ErrResContent err = ErrorParser.parse(read(conn.getErrorStream()));
            Logger.error("diagnosis upload failed: " + code + " " + err.getContent());
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && callback != null) {
                notifyInvalidToken(callback, err.getInvalidReasonCode());
            }
            return false;
        } catch (IOException e) {
            Logger.error("diagnosis upload failed: " + e.getMessage());
            return false;
        } finally {
            // The zip is removed whether the upload worked or not.
            zip.delete();
        }
    }

    /** Reason 1 password changed, 3 forced offline, 5 LDAP change, else an invalid token. */
    private static void notifyInvalidToken(final DiagCallback callback, final int reason) {
        // The token callbacks always run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (reason == 1) {
                    callback.onChangePassword();
                } else if (reason == 3) {
                    callback.onForceOffline();
                } else if (reason == 5) {
                    callback.onLdapChange();
                } else {
                    callback.onInvalidToken();
                }
            }
        });
    }

    private static boolean isNetworkUp(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads to the end as UTF-8. A null stream, as when there is no error body, gives "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
