package com.dalraria.entity;

import java.util.ArrayList;

/**
 * A tenant's sign-in methods as the server sends them (read with Gson, field names as in the
 * JSON): the auth type ("LOCAL", "SSO", "DINGDING", "DINGDING_SSO"), whether SSO or DingTalk are
 * offered besides it, whether "forgot password" is enabled, and the SSO/DingTalk configs.
 */
public class AuthMethod {
    private String authType;
    private boolean hasSSO;
    private boolean hasDingDing;
    private boolean enableForgetPassword;
    private ArrayList<AuthConfigsDto> authConfigs;

    public String getAuthType() {
        // Callers get "" instead of null when the JSON has no authType, so comparing with "LOCAL"
        // or "SSO" needs no null check.
        return authType == null ? "" : authType;
    }

    public boolean isHasSSO() {
        return hasSSO;
    }

    public boolean isHasDingDing() {
        return hasDingDing;
    }

    public boolean isEnableForgetPassword() {
        return enableForgetPassword;
    }

    /**
     * Null when the JSON has no authConfigs; unlike getAuthType, no default is given.
     */
    public ArrayList<AuthConfigsDto> getAuthConfigs() {
        return authConfigs;
    }
}
