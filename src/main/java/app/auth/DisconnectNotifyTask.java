/*
 * Sends a disconnect notice as a JSON POST of customer id and serial number, with auth, serial and
 * platform headers, after a one-second pause. It reports the outcome as a ResponseResult through
 * resultCallback. A 200 reply sets code 0 and can start a diagnosis upload when the server asks
 * for one. Other replies have their JSON error body turned into code and content. Network and
 * parse failures map to AuthStatus values. showError only chooses between error and debug logging.
 */
package app.auth;

import android.text.TextUtils;

import com.dalraria.entity.ErrResContent;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.lightwan.R;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.callback.DiagCallback;
import app.callback.SuccessCallback;

public class DisconnectNotifyTask implements Runnable {

    public final ApiClient manager;
    public final String url;
    public final String authHeader;
    public final String serialNumber;
    public final Integer customerId;
    public final boolean showError;
    public final DiagCallback logCallback;
    public final SuccessCallback resultCallback;

    public DisconnectNotifyTask(ApiClient manager, String url, String authHeader, String serialNumber, Integer customerId, boolean showError, DiagCallback logCallback, SuccessCallback resultCallback) {
        this.manager = manager;
        this.url = url;
        this.authHeader = authHeader;
        this.serialNumber = serialNumber;
        this.customerId = customerId;
        this.showError = showError;
        this.logCallback = logCallback;
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        // A new client is built per run from the manager's shared httpParams. The finally block
        // shuts its connection manager down whatever the outcome.
        AbstractHttpClient httpClient = new DefaultHttpClient(manager.httpParams);
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("content-type", "application/json");
        httpPost.addHeader("X-LW-AUTH-HEADER", authHeader);
        httpPost.addHeader("sn", serialNumber);
        httpPost.addHeader("type", "android");
        JSONObject jsonObject = new JSONObject();
        ResponseResult disconnectResult = new ResponseResult();
        try {
            // An interrupt during this wait skips the request and ends in the catch below as
            // UNKNOWNERROR.
            Thread.sleep(1000);
            jsonObject.put("customerId", customerId);
            jsonObject.put("sn", serialNumber);
            StringEntity stringEntity = new StringEntity(jsonObject.toString());
            httpPost.setEntity(stringEntity);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                // check collect orch log
                Header[] headers = response.getHeaders("orch-logfile");
                // Any orch-logfile header whose value is exactly "true" starts a diagnosis upload.
                // The break keeps several such headers from starting more than one. Without such a
                // header the reply still counts as success.
                for (Header header : headers) {
                    if ("true".equals(header.getValue())) {
                        Logger.info(manager.context.getString(R.string.rec_orch_diag));
                        DeviceUtils.sendDiagnosis(manager.context.getApplicationContext(), true, false, logCallback);
                        break;
                    }
                }
                disconnectResult.setCode(0);
            } else {
                if (showError)
                    Logger.error(manager.context.getString(R.string.fail_send_disconnect_notify, statusCode));
                else
                    Logger.debug(manager.context.getString(R.string.fail_send_disconnect_notify, statusCode));
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                // These defaults stand when the body is empty: code -1, empty content and no
                // ErrResContent.
                int code = -1;
                String content = "";
                ErrResContent errResContent = null;
                if (!TextUtils.isEmpty(responseString)) {
                    // A body whose top-level value is not a JSON object throws ClassCastException
                    // and ends as UNKNOWNERROR. A body without "code" keeps -1. ErrorParser runs
                    // only for a code other than -1.
                    JSONObject jsonRespObj = (JSONObject) new JSONTokener(responseString).nextValue();
                    code = jsonRespObj.has("code") ? jsonRespObj.getInt("code") : -1;
                    if (code != -1) {
                        errResContent = ErrorParser.parse(responseString);
                        content = errResContent.getContent();
                    }
                }
                disconnectResult.setCode(code);
                disconnectResult.setContent(content);
                disconnectResult.setErrResContent(errResContent);
            }
        } catch (UnknownHostException e) {
            // This handler must precede the general one because UnknownHostException is an
            // IOException. It reports a localized resolve error rather than the exception text.
            disconnectResult.setCode(AuthStatus.UNKNOWNHOST.getValue());
            String error = manager.context.getString(R.string.error_3018_cannot_resolve);
            if (showError)
                Logger.error(error);
            else
                Logger.debug(error);
            disconnectResult.setContent(error);
        } catch (JSONException | IOException | ClassCastException | InterruptedException ex) {
            disconnectResult.setCode(AuthStatus.UNKNOWNERROR.getValue());
            // The raw exception message becomes the content, unlike the localized text used for an
            // unknown host.
            String error = ex.getMessage();
            if (showError)
                Logger.error(error);
            else
                Logger.debug(error);
            disconnectResult.setContent(error);
        } finally {
            httpClient.getConnectionManager().shutdown();
            // The callback runs on this worker thread for every outcome, failures included.
            // Callers distinguish success from failure only by the result code.
            resultCallback.onSuccess(disconnectResult);
        }
    }
}
