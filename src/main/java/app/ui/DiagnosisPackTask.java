/*
 * Finishes a diagnosis run and packs its results: in debug mode with dp disabled it dumps the
 * dispatch log, then it stops capture, zips the external files "diagnosis" folder into
 * android_local_diagnosis.zip and signals the callback. It is the closing counterpart of
 * DispatchStartTask, which prepares and starts the capture.
 */
package app.ui;

import android.content.Context;

import app.auth.DebugConfig;
import app.auth.DeviceUtils;
import app.auth.Logger;
import app.callback.TaskCallback;

import com.dalraria.CustomApplication;
import com.lightwan.R;

import app.common.AppUtils;

public class DiagnosisPackTask implements Runnable {
    private final Context context;
    private final TaskCallback callback;

    public DiagnosisPackTask(CustomApplication application, Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        final boolean debug = DebugConfig.debug;
        final boolean disableDp = DeviceUtils.isDpDisabled(context);
        // The dispatch log is written to dispatchEnd.log only when both the debug flag and the
        // dp-disabled check hold.
        if (debug && disableDp) {
            Logger.info(context.getString(R.string.check_dp));
            AppUtils.dumpDispatchLog(context, "dispatchEnd.log");
        }
        // Capture stops before the directory is zipped, so the archive holds what was captured up
        // to this point.
        AppUtils.stopCapture(context);
        final String path = context.getExternalFilesDir(null) + "/android_local_diagnosis.zip";
        try {
            AppUtils.zipDirectory(context.getExternalFilesDir(null) + "/diagnosis/", path);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        callback.onFinished();
    }
}
