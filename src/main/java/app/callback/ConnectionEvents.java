package app.callback;

/**
 * A DiagCallback that only cares about the server's token events; the end of the upload itself
 * needs no action.
 */
public abstract class ConnectionEvents implements DiagCallback {
    /**
     * Left empty: subclasses handle only the four token events.
     */
    @Override
    public void onDiagnosisEnd(boolean diagnosisError, boolean showSpeedDlg) {
    }
}
