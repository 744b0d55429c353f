package app.ui;

import com.dalraria.BaseMainActivity;
import com.lightwan.R;

/**
 * The server reports that the password was changed: tells the user, then signs out.
 */
public class ChangePassTask implements Runnable {
    public final BaseMainActivity activity;
    public final BaseMainActivity host;

    public ChangePassTask(BaseMainActivity activity, BaseMainActivity host) {
        this.activity = activity;
        this.host = host;
    }

    @Override
    public void run() {
        // activity shows the prompt while host is the screen that is finished. "ChangePass"
        // reaches the login screen.
        UiTask.showThenLogout(activity, host, R.string.error_3027_orch_change_pass_sure,
                R.string.logout_change_pass, "ChangePass");
    }
}
