package app.callback;

/**
 * Called when the user confirms the dialog that carries it.
 */
public interface ReconnectCallback {
    /**
     * Invoked by the dialog holding this callback, once the user confirms it.
     */
    void onReconnect();
}
