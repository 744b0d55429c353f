package app.callback;

/**
 * Called when a background task has finished.
 */
public interface TaskCallback {
    /**
     * The implementations shown post their view changes with runOnUiThread.
     */
    void onFinished();
}
