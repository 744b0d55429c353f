package app.callback;

/**
 * Receives the result of an OTP request (code, message, middle token, user, OTP key).
 */
public interface OtpResultCallback {
    /**
     * One call carries the request's code and message together with its token, user and OTP key.
     */
    void onOtpResult(int code, String message, String middleToken, String user, String otpKey);

    /**
     * Lets the implementer leave its loading state without a result being delivered.
     */
    void resetLoadingState();
}
