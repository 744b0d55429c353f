package app.auth;

import app.callback.LoginListener;

/**
 * Runs manager.login off the calling thread, passing the account, token and listener through
 * unchanged.
 */
public class LoginCallTask implements Runnable {

    public final ApiClient manager;
    public final String account;
    public final String token;
    public final LoginListener listener;

    public LoginCallTask(ApiClient manager, String account, String token, LoginListener listener) {
        this.manager = manager;
        this.account = account;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void run() {
        manager.login(account, token, listener);
    }
}
