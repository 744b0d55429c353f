package app.ui;

import com.dalraria.DispatchActivity;

import java.io.File;

import app.auth.ToastUtil;
import app.callback.TaskCallback;

/**
 * Called when DiagnosisPackTask has stopped the capture and zipped it: enables the stop button
 * again and shows where the archive is, or an error when it was not written.
 */
public class DiagnosisPackCallback implements TaskCallback {
    private final DispatchActivity activity;

    public DiagnosisPackCallback(DispatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinished() {
        // Success is judged only by a file existing at this path.
        final File zip = new File(activity.getExternalFilesDir(null), "android_local_diagnosis.zip");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-enabled before the finishing check, so the button is restored even when no
                // toast is shown.
                activity.stopDiagnosisButton.setEnabled(true);
                if (activity.isFinishing()) {
                    return;
                }
                if (zip.exists()) {
                    ToastUtil.showToast(activity, "Diagnosis pack saved: " + zip.getAbsolutePath());
                } else {
                    ToastUtil.showError(activity, "Diagnosis pack failed: " + zip.getAbsolutePath());
                }
            }
        });
    }
}
