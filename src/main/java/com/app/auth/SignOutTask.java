package com.app.auth;

import com.dalraria.entity.ResponseResult;

import app.auth.ApiClient;
import app.auth.Logger;

/**
 * Ends the old session on the server: POSTs the device serial and its signature with the session token.
 */
public class SignOutTask implements Runnable {

    public final ApiClient client;
    public final String url;
    public final String token;
    public final String signature;

    public SignOutTask(ApiClient client, String url, String token, String signature) {
        this.client = client;
        this.url = url;
        this.token = token;
        this.signature = signature;
    }

    @Override
    public void run() {
        // The result is only logged; a failure is neither retried nor reported.
        ResponseResult r = client.request(url, token, ApiClient.json("sn", client.deviceId, "signature", signature), 0);
        Logger.debug("signout result:" + r);
    }
}
