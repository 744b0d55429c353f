/*
 * Starts the DingTalk login from the activity's auth configs. With more than one config the user
 * picks one in DingListActivity, so the shared CustomApplication.dingAuthConfig is cleared first.
 * With exactly one, that config is stored there and an auth request built from its fields is
 * launched. With a null or empty list nothing happens besides the item's selection toggle.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.android.dingtalk.openauth.AuthLoginParam;
import com.android.dingtalk.openauth.DDAuthApiFactory;
import com.dalraria.CustomApplication;
import com.dalraria.DingListActivity;
import com.dalraria.LoginActivity;
import com.dalraria.entity.AuthConfigsDto;

import java.util.ArrayList;

/**
 * 钉钉登录按钮监听器
 */
public class DingLoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public DingLoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(activity)) return;
        // The item stays selected only while this handler runs; every path deselects it at the
        // end.
        activity.dingItem.setSelected(true);

        final ArrayList<AuthConfigsDto> conf = activity.authConfigs;
        if (conf != null && conf.size() > 1) {
            CustomApplication.dingAuthConfig = null;
            final Intent intent = new Intent();
            intent.setClass(activity.getApplicationContext(), DingListActivity.class);
            // The whole config list is passed as a parcelable extra under the key AuthConfigs.
            intent.putParcelableArrayListExtra("AuthConfigs", activity.authConfigs);
            activity.startActivity(intent);
        } else if (conf != null && conf.size() > 0) {
            CustomApplication.dingAuthConfig = conf.get(0);
            // Every builder field is copied from the single config, the same one stored in
            // dingAuthConfig.
            AuthLoginParam.AuthLoginParamBuilder builder = AuthLoginParam.AuthLoginParamBuilder.newBuilder();
            builder.appId(conf.get(0).getAppId());
            builder.redirectUri(conf.get(0).getRedirectUri());
            builder.responseType(conf.get(0).getResponseType());
            builder.scope(conf.get(0).getScope());
            builder.nonce(conf.get(0).getNonce());
            builder.state(conf.get(0).getState());
            builder.prompt(conf.get(0).getPrompt());

            DDAuthApiFactory.createDDAuthApi(
                    activity.getApplicationContext()
                    , builder.build()).authLogin();
        }
        activity.dingItem.setSelected(false);
    }
}
