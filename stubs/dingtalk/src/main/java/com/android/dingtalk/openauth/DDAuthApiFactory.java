// Stand-in for the DingTalk open-auth SDK (com.android.dingtalk.openauth), which cannot be had
// here: only the members the app calls.
package com.android.dingtalk.openauth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * The real SDK hands the user to the DingTalk app, which sends an auth code back to the calling
 * app. This stand-in answers at once: the code is "ding-" + appId + "-" + state (which the
 * orchestrator stand-in checks), delivered to com.dalraria.LoginActivity with the extras its
 * onNewIntent reads: DingLoginState 1 and AuthCode, or DingLoginState 0 with state and error
 * when appId is empty.
 */
public class DDAuthApiFactory {

    public static IDDAuthApi createDDAuthApi(final Context context, final AuthLoginParam param) {
        return new IDDAuthApi() {
            @Override
            public boolean authLogin() {
                String state = param.state == null ? "" : param.state;
                Intent intent = new Intent();
                intent.setClassName(context, "com.dalraria.LoginActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("state", state);
                boolean ok = !TextUtils.isEmpty(param.appId);
                if (ok) {
                    intent.putExtra("DingLoginState", 1);
                    intent.putExtra("AuthCode", "ding-" + param.appId + "-" + state);
                } else {
                    intent.putExtra("DingLoginState", 0);
                    intent.putExtra("error", "invalid appId");
                }
                context.startActivity(intent);
                return ok;
            }
        };
    }
}
