/*
 * Runs login and app-upgrade network calls on background threads and reports back through callback
 * interfaces. validateUser starts a worker that, lacking an auth URL, asks a lookup service
 * (primary host, then backup) for the orchestrator address, then posts the credentials and Android
 * ID there. doWithAuthResult is called on that worker thread with step CUSTOMERID if the lookup
 * fails, else USER. A successful login writes agent settings to cpeagent.conf in the app files
 * directory. autoUpgrade derives an upgrade query from the auth URL, stores the check interval in
 * preferences, downloads a newer APK and calls showDlg only when its signature matches the
 * installed app.
 */
package com.dalraria.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;

import com.dalraria.R;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.interfaces.DoWithUpgradeResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpClient {

    /**
     * Lookup endpoints for the orchestrator address; the backup is tried only after the primary
     * fails.
     */
    private final String AUTH_URL = "https://auth.login-service.example/api/mobile/v1/orchinfo";
    private final String AUTH_URL_BACKUP = "https://authbak.login-service.example/api/mobile/v1/orchinfo";

    /**
     * Source of the Android ID, the files directories, the package manager and string resources.
     */
    private Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    public void validateUser(String customerId, String passwd, String username,
                             String authUrl, DoWithAuthResult activity) {
        String id = getAndroidID();
        // A device with no readable Android ID sends the literal NoSerial as sn.
        id = id == null || id.isEmpty() ? "NoSerial" : id;
        // Returns at once; the result arrives later on the new thread, so a callback that updates
        // the UI must move back to the main thread.
        new Thread(new AuthenticationThread(customerId, username, passwd, id, authUrl, activity)).start();
    }

    private class AuthenticationThread implements Runnable {

        private String customerId;
        private String userName;
        private String passwd;
        private String androidId;
        private String authUrl;
        private DoWithAuthResult activity;

        AuthenticationThread(String customerId, String username, String passwd,
                             String androidId, String authUrl, DoWithAuthResult activity) {
            this.customerId = customerId;
            this.userName = username;
            this.passwd = passwd;
            this.androidId = androidId;
            this.authUrl = authUrl;
            this.activity = activity;
        }

        @Override
        public void run() {
            String authenticationUrl = authUrl;
            // A non-empty authUrl skips the lookup; a null or empty one triggers it.
            if (authenticationUrl == null || authenticationUrl.length() == 0) {
                LogUtil.i("Get authentication  url");

                Pair<Integer, String> result = getOrchAddress(customerId, androidId, AUTH_URL);
                // first is 0 only when the lookup reply was parsed; any other value is an HTTP
                // status or error code from getOrchAddress.
                if (result.first == 0) {
                    authenticationUrl = result.second;
                    LogUtil.i("Get authentication  url success");
                    LogUtil.i("Auth Url: " + authenticationUrl);
                } else {
                    LogUtil.i("Failed to get authentication URL, try again");
                    result = getOrchAddress(customerId, androidId, AUTH_URL_BACKUP);
                    if (result.first != 0) {
                        LogUtil.i("Failed to get authentication URL again");
                        // The lookup failed on both hosts: reports the backup's code with the
                        // still-empty URL and null text, and skips the login post.
                        activity.doWithAuthResult(AuthStep.CUSTOMERID, result.first, customerId, passwd, userName, authenticationUrl, null);
                        return;
                    } else {
                        authenticationUrl = result.second;
                        LogUtil.i("Get authentication  url success");
                    }
                }
            }

            LogUtil.i("Username:" + userName + " customer:" + customerId + " sn:" + androidId + " login");
            LogUtil.i("Start verifying username and password");

            // type is fixed to android, and sn is the Android ID or NoSerial.
            Pair<Integer, String> result = httpPostAuth(authenticationUrl,
                    userName,
                    passwd,
                    "android",
                    androidId,
                    customerId);
            int code = result.first;

            LogUtil.i("Verifying result:" + code);

            // code is 0 on success, the HTTP status on a server rejection (with result.second
            // holding the error text), or an AuthStatus value or -1 after an exception.
            activity.doWithAuthResult(
                    AuthStep.USER,
                    code,
                    customerId,
                    passwd,
                    userName,
                    authenticationUrl,
                    result.second
            );
        }
    }

    /**
     * Queries the lookup URL with customerId, sn and model, and returns (0, login URL) built from
     * the orchDomain field. A failure returns a null URL with one of these codes: the HTTP status
     * for a non-200 reply, TIMEOUT for I/O errors, JSONERROR or CLASSCASTERROR for an unparsable
     * body, or -1 for encoding or protocol errors.
     */
    private Pair<Integer, String> getOrchAddress (String customerId, String sn, String getAuthUrl) {
        int code = -1;
        String para_str = "?customerId=" + Uri.encode(customerId) + "&sn=" + sn + "&model=android";
        try {
            // Make a http get request
            HttpGet get = new HttpGet(getAuthUrl + para_str);
            org.apache.http.client.HttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(get);

            code = httpResponse.getStatusLine().getStatusCode();
            if (code == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                // Throws ClassCastException when the body is valid JSON but not an object.
                JSONObject obj = (JSONObject) new JSONTokener(result).nextValue();
                String orchAddress = obj.getString("orchDomain");

                // Appends the login path with exactly one slash: both a.example and a.example/
                // become a.example/api/user/auth.
                if (orchAddress.endsWith("/")) {
                    orchAddress += "api/user/auth";
                } else {
                    orchAddress += "/api/user/auth";
                }
                // Lowercases the whole URL, path included, before the scheme check.
                orchAddress = orchAddress.toLowerCase();

                if (!orchAddress.startsWith("http") && !orchAddress.startsWith("https")) {
                    orchAddress = "https://" + orchAddress;
                }
                return new Pair<>(0, orchAddress);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtil.e(e.getMessage());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            LogUtil.e(e.getMessage());
        } catch (IOException e) {
            code = AuthStatus.TIMEOUT.getValue();
            e.printStackTrace();
            LogUtil.e(e.getMessage());
        } catch (JSONException e) {
            code = AuthStatus.JSONERROR.getValue();
            e.printStackTrace();
            LogUtil.e(e.getMessage());
        } catch (ClassCastException e) {
            code = AuthStatus.CLASSCASTERROR.getValue();
            e.printStackTrace();
            LogUtil.e(e.getMessage());
        }
        return new Pair<>(code, null);
    }

    private String getAndroidID() {
        // May be null or empty; validateUser substitutes NoSerial.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Posts the credentials as a UTF-8 form. A 200 reply writes cpeagent.conf and returns (0,
     * null). Any other status returns that status with error text parsed from the JSON body.
     * Exceptions return (error code, null), as in getOrchAddress.
     */
    private Pair<Integer, String> httpPostAuth (String authUrl,
                                       String userId,
                                       String password,
                                       String type,
                                       String sn,
                                       String customerId) {
        int code = -1;
        String authors = null;
        org.apache.http.client.HttpClient client = new DefaultHttpClient();
        HttpPost postMethod = new HttpPost(authUrl);
        List<BasicNameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("userId", userId));
        list.add(new BasicNameValuePair("password", password));
        list.add(new BasicNameValuePair("type", type));
        list.add(new BasicNameValuePair("sn", sn));
        list.add(new BasicNameValuePair("customerId", customerId));
        try {
            postMethod.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
            HttpResponse response = client.execute(postMethod);
            code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                String result = EntityUtils.toString(response.getEntity());
                JSONObject obj = (JSONObject) new JSONTokener(result).nextValue();
                // FileWriter replaces any earlier cpeagent.conf. If orchId, cpeId, customerId or
                // commuServerAddr is missing, getInt or getString throws JSONException partway
                // through, and the method returns JSONERROR instead of success.
                FileWriter writer = new FileWriter(context.getFilesDir().getAbsolutePath() + "/cpeagent.conf");
                String newLine = System.getProperty("line.separator");
                writer.write("orchid=" + obj.getInt("orchId") + newLine);
                writer.write("cpeid=" + obj.getInt("cpeId") + newLine);
                writer.write("customerid=" + obj.getInt("customerId") + newLine);
                writer.write("commaddr=" + obj.getString("commuServerAddr") + newLine);
                writer.flush();
                writer.close();
                return new Pair<>(0, null);
            } else {
                String result = EntityUtils.toString(response.getEntity());
                JSONObject obj = (JSONObject) new JSONTokener(result).nextValue();
                // A missing message becomes empty text, and a missing code becomes 0, which leaves
                // the text without a prefix.
                if (obj.has("message"))
                {
                    authors = obj.getString("message");
                }
                else
                {
                    authors = "";
                }
                Integer orchCode;
                if (obj.has("code"))
                {
                    orchCode = obj.getInt("code");
                }
                else
                {
                    orchCode = 0;
                }
                if (orchCode == 0)
                {
                    //nothing to do here
                }
                else {
                    // On a Chinese locale, a string resource named orch plus the code replaces the
                    // server message if such a field exists.
                    if ("zh".equals(Locale.getDefault().getLanguage())) {
                        int resID = getResId("orch"+orchCode.toString(), R.string.class);
                        if(resID != -1)
                            authors = context.getResources().getString(resID);
                    }
                    // Example: code 1003 with message Bad password yields 1003 Bad password; under
                    // zh with a resource orch1003, the result is 1003 followed by that resource's
                    // text.
                    authors = orchCode.toString() + " " + authors;
                }
                return new Pair<>(code, authors);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            code = AuthStatus.TIMEOUT.getValue();
            e.printStackTrace();
        } catch (JSONException e) {
            code = AuthStatus.JSONERROR.getValue();
            e.printStackTrace();
        } catch (ClassCastException e) {
            code = AuthStatus.CLASSCASTERROR.getValue();
            e.printStackTrace();
        }
        return new Pair<>(code, null);
    }

    public void autoUpgrade(String customerId, String currentVersion,
                            String authenticationUrl, DoWithUpgradeResult activity) {
        // Runs on a new thread; showDlg is called on that thread, and only after a newer APK has
        // been downloaded and verified.
        new Thread(new UpgradeThread(customerId, currentVersion, authenticationUrl, activity)).start();
    }

    private class UpgradeThread implements Runnable {

        private String customerId;
        private String authUrl;
        private String currentVersion;
        private DoWithUpgradeResult activity;

        UpgradeThread(String customerId,
                      String currentVersion,
                      String authenticationUrl,
                      DoWithUpgradeResult activity) {
            this.customerId = customerId;
            this.authUrl = authenticationUrl;
            this.currentVersion = currentVersion;
            this.activity = activity;
        }

        @Override
        public void run() {

            String upgradeUrl = "";
            int index = authUrl.indexOf("api");

            if (index == -1) {
                return;
            } else {
                upgradeUrl = authUrl.substring(0, index);
                upgradeUrl += "s/mobile/v1/upgrade?customerId=" + Uri.encode(customerId)
                        + "&type=LightWAN&model=android&version=" + currentVersion;
            }

            // get http upgrade url
            try {
                HttpGet get = new HttpGet(upgradeUrl);
                org.apache.http.client.HttpClient client = new DefaultHttpClient();
                HttpResponse response = client.execute(get);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject obj = (JSONObject) new JSONTokener(result).nextValue();
                    String download_url = obj.getString("url");
                    Integer checkTime = obj.getInt("checkingPeriod");
                    // Raises the period to at least 30: 10 becomes 30, and 45 stays 45.
                    checkTime = checkTime < 30 ? 30 : checkTime;
                    String version_msg = obj.getString("releaseNote");
                    String downloadFilePath = "";
                    boolean bMustUpdate = false;

                    String latestVersion = obj.getString("version");
                    // An update is offered only when compareVersion(current, version) returns -1,
                    // and it is marked mandatory when compareVersion(current, minVersion) returns
                    // -1.
                    boolean bUpdating = (ToolUtil.compareVersion(currentVersion, latestVersion) == -1);
                    String minVersion = obj.getString("minVersion");
                    if(ToolUtil.compareVersion(currentVersion, minVersion) == -1)
                    	bMustUpdate = true;

                    Map<String, String> map = PreferenceUtil.loadFromPreference();

                    // The interval and timestamp are saved on every 200 reply, whether or not a
                    // download follows.
                    map.put("UPDATE_INTERVAL", "" + checkTime);
                    map.put("LAST_TIME_STAMP", "" + System.currentTimeMillis());
                    PreferenceUtil.saveToPreference(map);

                    if (!download_url.isEmpty() && bUpdating) {
                        // Each download overwrites download.apk in the app's external files
                        // directory.
                        downloadFilePath = context.getApplicationContext().getExternalFilesDir(null)
                                + "/download.apk";
                        File dfile = new File(downloadFilePath);

                        URL url = new URL(download_url);
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        // download file logic
                        InputStream input = new BufferedInputStream(url.openStream());
                        OutputStream output = new FileOutputStream(dfile);

                        try {
                            // Copies in 100 KiB chunks until read returns -1 at end of stream; the
                            // finally block closes both streams even when a read or write fails.
                            byte data[] = new byte[1024*100];
                            int count;
                            while ((count = input.read(data)) != -1)
                                output.write(data, 0, count);
                            output.flush();
                        } finally {
                            output.close();
                            input.close();
                        }
                        // A package that fails the check is deleted and never reported to the
                        // activity.
                        if (!hasSameSignature(downloadFilePath)) {
                            LogUtil.e("Downloaded package signature does not match the installed application");
                            dfile.delete();
                            return;
                        }
                        activity.showDlg(bMustUpdate, version_msg, latestVersion, downloadFilePath);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Each failure is only logged; the activity gets no callback, just as with a
                // non-200 reply or no newer version.
                e.printStackTrace();
                LogUtil.e(e.getMessage());
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                LogUtil.e(e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e(e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(e.getMessage());
            } catch (ClassCastException e) {
                e.printStackTrace();
                LogUtil.e(e.getMessage());
            }
        }
    }

    /**
     * True only when the archive parses with at least one signature, declares this app's package
     * name, and has a signature array equal element by element to the installed one; if the
     * installed package is not found, the result is false.
     */
    private boolean hasSameSignature(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //get resource ID
    public static int getResId(String variableName, Class<?> c) {
        // Reads a static int field by name from a generated resource class such as R.string; any
        // failure, such as a missing field, is logged and returns -1.
        try {
            Field field = c.getDeclaredField(variableName);
            // The argument to getInt is ignored for a static field.
            return field.getInt(field);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            return -1;
        }
    }
}
