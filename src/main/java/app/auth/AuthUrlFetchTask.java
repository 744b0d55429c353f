/*
 * Looks up the auth server URL for a password reset from the customer id the user typed and the
 * device serial number, first at ApiClient.ORCH_INFO_URL and then at ApiClient.ORCH_INFO_BAK_URL.
 * It verifies that URL with manager.checkAuthUrl. If the check passes, it builds the
 * forgot-password mode endpoint and hands off to ModeCheckTask on a new thread. If either stage
 * fails, it posts a single Message to handler and stops.
 */
package app.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalraria.entity.ResponseResult;
import com.lightwan.R;

import app.common.AppUtils;

public class AuthUrlFetchTask implements Runnable {

    /**
     * Supplies the context for log strings and the serial number, performs checkAuthUrl, and is
     * passed on to ModeCheckTask.
     */
    public final ApiClient manager;
    public final String customerIdStr;
    public final Handler handler;
    public final String username;

    public AuthUrlFetchTask(ApiClient manager, String customerIdStr, Handler handler, String username) {
        this.manager = manager;
        this.customerIdStr = customerIdStr;
        this.handler = handler;
        this.username = username;
    }

    @Override
    public void run() {
        Logger.debug(manager.context.getString(R.string.check_usr_for_resetpass));
        String serialNumber = AppUtils.getSerialNumber(manager.context);
        Logger.info(manager.context.getString(R.string.get_auth_url));
        String customerId = "";
        String authUrl = "";
        // A code of 0 means the content holds the auth URL and the customer id is filled in.
        ResponseResult customerInfoResult = ApiClient.fetchOrchInfo(manager, customerIdStr, serialNumber, ApiClient.ORCH_INFO_URL);
        if (customerInfoResult.getCode() == 0) {
            authUrl = customerInfoResult.getContent();
            customerId = customerInfoResult.getCustomerId();
            Logger.info(manager.context.getString(R.string.get_auth_url_success));
        } else {
            Logger.info(manager.context.getString(R.string.fail_get_auth_url));
            // Any nonzero code from the primary URL triggers one retry at the backup URL. The
            // failure is reported only if that retry also fails.
            customerInfoResult = ApiClient.fetchOrchInfo(manager, customerIdStr, serialNumber, ApiClient.ORCH_INFO_BAK_URL);
            if (customerInfoResult.getCode() != 0) {
                Logger.info(manager.context.getString(R.string.fail_get_url));
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("code", customerInfoResult.getCode());
                bundle.putString("content", customerInfoResult.getContent());
                bundle.putString("url", "");
                // On this failure path the typed customer id is sent under "customerId", because
                // no numeric customer id is known yet.
                bundle.putString("customerId", customerIdStr);
                // Both failure paths in this task post this same what value with the keys code,
                // content, url and customerId.
                message.what = 12304;
                message.setData(bundle);
                handler.sendMessage(message);
                return;
            } else {
                authUrl = customerInfoResult.getContent();
                customerId = customerInfoResult.getCustomerId();
                Logger.info(manager.context.getString(R.string.get_auth_url_success));
            }
        }
        // The check's result is forwarded whole to ModeCheckTask on success.
        ApiClient.AuthResult authResult = manager.checkAuthUrl(authUrl, customerId);
        if (authResult.code == 0) {
            // Everything from the first "/api" onward is cut so the mode path hangs off the server
            // base. For example, host/base/api/v1/login becomes host/base/ and then
            // host/base/api/mobile/v2/forgotpassword/mode. A URL without "/api" only gains a
            // trailing slash if it lacks one.
            int authApiIndex = authUrl.indexOf("/api");
            if (authApiIndex != -1) {
                authUrl = authUrl.substring(0, authApiIndex);
            }
            if (!authUrl.endsWith("/"))
                authUrl = authUrl + "/";
            authUrl = authUrl + "api/mobile/v2/forgotpassword/mode";
            new Thread(new ModeCheckTask(manager, authUrl, AppUtils.getSerialNumber(manager.context), customerId, authResult, username, handler)).start();
        } else {
            // Unlike the lookup failure, this message carries the resolved URL and customer id
            // along with the check's code and content.
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("content", authResult.content);
            bundle.putInt("code", authResult.code);
            bundle.putString("url", authUrl);
            bundle.putString("customerId", customerId);
            message.what = 12304;
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
