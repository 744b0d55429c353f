/*
 * Polls the heartbeat URL with a POST that carries the token, serial number and customer id, once
 * every intervalSeconds, until the thread is interrupted during its sleep. A 200 reply can ask for
 * a diagnosis upload through the orch-logfile header and can carry actions: 1 disconnects and 4
 * reconnects. A failed reply with code 401 is mapped to one of the invalid-token messages. Every
 * outcome reaches the UI as a Message sent to the host's handler. The URL, interval and
 * credentials are read once in the constructor, so later changes to them need a new task.
 */
package app.agent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.ui.Constants;
import app.auth.DeviceUtils;
import app.auth.ErrorParser;
import app.auth.Logger;
import app.callback.ConnectionEvents;
import app.core.status.ServiceHost;

import com.dalraria.entity.ErrResContent;
import com.dalraria.enums.MessageValue;
import com.lightwan.R;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.common.AppUtils;

public class HeartbeatTask implements Runnable {

    public final String url;
    public final int intervalSeconds;
    public final Context context;
    public final String token, customerId;
    public final ServiceHost host;

    /**
     * host is dereferenced here, so it must be non-null, although sendMessage still checks it.
     */
    public HeartbeatTask(ServiceHost srvHost, Context appCtx) {
        host = srvHost;
        url = host.getHeartbeatUrl();
        intervalSeconds = host.getHeartbeatInterval();
        context = appCtx;

        token = AppUtils.getPref("TOKEN", "");
        customerId = AppUtils.getPref("CUSTOMERID", "");
    }

    /**
     * what carries the MessageValue code and obj carries the text; nothing is sent without a
     * handler.
     */
    public final void sendMessage(MessageValue heartCode, String str) {
        if (host != null) {
            Handler handler = host.getHandler();
            if (handler != null) {
                Message msg = new Message();
                msg.what = heartCode.getValue();
                msg.obj = str;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void run() {
        ErrResContent content = null;
        // One client and one request with fixed headers are reused for every beat; the connection
        // manager is shut down only on exit.
        AbstractHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("X-LW-AUTH-HEADER", token);
        httpPost.addHeader("sn", AppUtils.getSerialNumber(context));
        httpPost.addHeader("customerId", customerId);
        String rspContent = "";
        while (true) {
            try {
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (statusCode == HttpStatus.SC_OK) {
                    Header[] headers = response.getHeaders("orch-logfile");
                    // A "true" orch-logfile header triggers one diagnosis upload, and the break
                    // keeps a repeated header from sending it twice. The callbacks turn token
                    // problems found during the upload into the same messages as a 401.
                    for (Header header : headers) {
                        if ("true".equals(header.getValue())) {
                            Logger.info(context.getString(R.string.rec_orch_diag));
                            DeviceUtils.sendDiagnosis(context, true, false, new ConnectionEvents() {
                                @Override
                                public void onInvalidToken() {
                                    sendMessage(MessageValue.INVALID_TOKEN, "");
                                }

                                @Override
                                public void onLdapChange() {
                                    sendMessage(MessageValue.INVALID_TOKEN_LDAP_CHANGE, "");
                                }

                                @Override
                                public void onChangePassword() {
                                    sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD, "");
                                }

                                @Override
                                public void onForceOffline() {
                                    sendMessage(MessageValue.INVALID_TOKEN_FORCE_OFFLINE, "");
                                }
                            });
                            break;
                        }
                    }
                    rspContent = EntityUtils.toString(entity, "UTF-8");
                    JSONTokener jTokener = new JSONTokener(rspContent);
                    // The body must be a JSON object; anything else throws ClassCastException,
                    // which is logged below.
                    JSONObject jobj = (JSONObject) jTokener.nextValue();
                    if ( ! jobj.has("actionDataList")) {
                        continue;
                    }
                    JSONArray action = jobj.getJSONArray("actionDataList");
                    if (action.length() > 0) {
                        Logger.debug("heartbeat content：" + rspContent);
                        for (int i = 0; i < action.length(); i++) {
                            jTokener = new JSONTokener(action.get(i).toString());
                            jobj = (JSONObject) jTokener.nextValue();
                            // An entry without "action" keeps 0 and is ignored, like any code
                            // other than 1 or 4.
                            int code = 0;
                            if (jobj.has("action")) {
                                code = jobj.getInt("action");
                            }
                            if ((code == 1) || (code == 4)) {
                                String reason = "";
                                // reason_en replaces reason_zh unless the locale is zh-CN, and it
                                // is used alone when englishOnly is set. For example, with both
                                // fields present, zh_CN yields reason_zh and en_US yields
                                // reason_en. A JSON null gives a null reason, which the empty
                                // check below treats like no reason.
                                if (!Constants.englishOnly && jobj.has("reason_zh")) {
                                    reason = (jobj.isNull("reason_zh")) ? null : jobj.getString("reason_zh");
                                }
                                String language = Locale.getDefault().getLanguage();
                                String country = Locale.getDefault().getCountry();
                                if (jobj.has("reason_en")) {
                                    if (Constants.englishOnly) {
                                        reason = (jobj.isNull("reason_en")) ? null : jobj.getString("reason_en");
                                    } else if (!("zh".equals(language) && "CN".equals(country))) {
                                        reason = (jobj.isNull("reason_en")) ? null : jobj.getString("reason_en");
                                    }
                                }
                                if (code == 1) {
                                    // 向主线程发送消息
                                    if (TextUtils.isEmpty(reason)) {
                                        Logger.error(context.getString(R.string.disconnect_orch_log_is_empty));
                                        sendMessage(MessageValue.HEART_BEAT_DISCONNECT, "");
                                    } else {
                                        Logger.error(reason);
                                        sendMessage(MessageValue.HEART_BEAT_DISCONNECT, reason);
                                    }
                                    // After a disconnect, the rest of this response's action list
                                    // is skipped, but polling goes on.
                                    break;
                                }
                                // A reconnect does not break, so later entries in the same list
                                // are still handled.
                                if (code == 4) {
                                    // 向主线程发送消息
                                    if (TextUtils.isEmpty(reason)) {
                                        Logger.warn(context.getString(R.string.reconnect_orch_log_is_empty));
                                        sendMessage(MessageValue.HEART_BEAT_RECONNECT, "");
                                    } else {
                                        Logger.warn(reason);
                                        sendMessage(MessageValue.HEART_BEAT_RECONNECT, reason);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    rspContent = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONTokener jTokener = new JSONTokener(rspContent);
                    JSONObject jobj = (JSONObject) jTokener.nextValue();
                    // -1 marks a body without "code"; the raw body is then logged as is and
                    // ErrorParser is not used.
                    int code = -1; // default value
                    if (jobj.has("code")) {
                        code = jobj.getInt("code");
                    }
                    if (code != -1) {
                        content = ErrorParser.parse(rspContent);
                        // 针对响应错误码，转换成错误消息，以备使用
                        rspContent = content.getContent();
                    }
                    Logger.debug("heart beat req fail:" + rspContent);
                    // For a 401, the parsed invalid reason selects the message: 1 is a password
                    // change, 3 a forced offline, 5 an LDAP change, and anything else a generic
                    // invalid token.
                    if (code == 401) {
                        // Token invalid
                        int reasonCode = -1; // default value
                        if (content != null) {
                            reasonCode = content.getInvalidReasonCode();
                        }
                        if (reasonCode == 1) {
                            sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD, "");
                        } else if (reasonCode == 3) {
                            sendMessage(MessageValue.INVALID_TOKEN_FORCE_OFFLINE, "");
                        } else if (reasonCode == 5) {
                            sendMessage(MessageValue.INVALID_TOKEN_LDAP_CHANGE, "");
                        } else {
                            sendMessage(MessageValue.INVALID_TOKEN, "");
                        }
                    }
                }
            }
            catch (UnknownHostException e) {
                Logger.debug(context.getString(R.string.heartbeat_exception) + context.getString(R.string.error_3018_cannot_resolve));
            }
            catch (IOException e) {
                Logger.debug(context.getString(R.string.heartbeat_exception) + e.getMessage());
            }
            catch  (ClassCastException | JSONException e) {
                Logger.debug(context.getString(R.string.heartbeat_exception) + rspContent + e.getMessage());
            }
            // Reached after every beat, whether it succeeded or failed with a logged exception.
            try {
                // 等待一个心跳周期
                Thread.sleep(intervalSeconds * 1000);
            } catch(InterruptedException e) {
                // An interrupt during this sleep is the only way out of the loop;
                // RttServiceConnection.stop triggers it.
                Logger.info(context.getString(R.string.heartbeat_exit));
                httpClient.getConnectionManager().shutdown();
                break;
            }
        }
    }
}
