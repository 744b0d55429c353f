package app.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.app.auth.GsonProvider;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks how this user may reset a forgotten password and posts the answer as what 12304 (code 200 on success); the
 * bundle's "url" is where the reset codes are sent (the mode URL ending in "send").
 */
public class ModeCheckTask implements Runnable {

    public final ApiClient manager;
    public final String url;
    public final String sn;
    public final String customerId;
    public final ApiClient.AuthResult authResult;
    public final String username;
    public final Handler handler;

    public ModeCheckTask(ApiClient manager, String url, String sn, String customerId, ApiClient.AuthResult authResult,
                         String username, Handler handler) {
        this.manager = manager;
        this.url = url;
        this.sn = sn;
        this.customerId = customerId;
        this.authResult = authResult;
        this.username = username;
        this.handler = handler;
    }

    @Override
    public void run() {
        ResponseResult r = manager.request(url, null, ApiClient.json("sn", sn, "customerId", customerId, "username", username), 200);
        Bundle bundle = new Bundle();
        bundle.putInt("code", r.getCode());
        bundle.putString("content", r.getContent());
        // "url" starts empty so a failed answer still carries the key.
        bundle.putString("url", "");
        bundle.putString("customerId", customerId);
        bundle.putString("username", username);
        // Only a 200 answer is parsed; any other code reaches the handler with the raw content.
        if (r.getCode() == 200) {
            try {
                JSONObject o = new JSONObject(r.getContent());
                bundle.putString("url", ApiClient.sibling(url, "send"));
                bundle.putInt("resetPwdMethod", o.optInt("resetPwdMethod"));
                bundle.putString("phone", o.optString("phone"));
                bundle.putString("mailbox", o.optString("mailbox"));
                bundle.putString("phoneMiddleToken", o.optString("phoneMiddleToken"));
                bundle.putString("mailboxMiddleToken", o.optString("mailboxMiddleToken"));
                JSONObject rule = o.optJSONObject("pwdRule");
                if (rule != null) {
                    bundle.putSerializable("pwdRule", GsonProvider.create().fromJson(rule.toString(), FirstPwdRuleArr.class));
                }
            } catch (JSONException | RuntimeException e) {
                bundle.putInt("code", AuthStatus.JSONERROR.getValue());
            }
        }
        // Sent on every path, so the handler hears exactly one 12304 per run.
        Message message = new Message();
        message.what = 12304;
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
