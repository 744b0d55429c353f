package app.ui;

import com.dalraria.DispatchActivity;

import app.callback.TaskCallback;

/**
 * Called when DispatchStartTask has started the capture: enables the start button again.
 */
public class DispatchStartCallback implements TaskCallback {
    private final DispatchActivity activity;

    public DispatchStartCallback(DispatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinished() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onFinished comes from the task, so the view change is posted to the UI thread.
                activity.startDiagnosisButton.setEnabled(true);
            }
        });
    }
}
