package app.auth;

import app.callback.LoginListener;

/**
 * Runs manager.checkNotice (the maintenance notice check) off the calling thread, passing the
 * authUrl, customerId and listener through unchanged.
 */
public class LoginCallTask implements Runnable {

    public final ApiClient manager;
    public final String authUrl;
    public final String customerId;
    public final LoginListener listener;

    public LoginCallTask(ApiClient manager, String authUrl, String customerId, LoginListener listener) {
        this.manager = manager;
        this.authUrl = authUrl;
        this.customerId = customerId;
        this.listener = listener;
    }

    @Override
    public void run() {
        manager.checkNotice(authUrl, customerId, listener);
    }
}
