package app.callback;

/**
 * Receives the end of a diagnosis run or upload and the token events the server reports with it.
 */
public interface DiagCallback {
    /**
     * From a diagnosis run, the first value is the network result and the second the server
     * result; true means passed.
     */
    void onDiagnosisEnd(boolean diagnosisError, boolean showSpeedDlg);

    /**
     * These token events always arrive on the main thread.
     */
    void onForceOffline();

    void onChangePassword();

    void onInvalidToken();

    void onLdapChange();
}
