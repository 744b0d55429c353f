package com.dalraria.entity;

/**
 * The SMS dialog's state, saved so the dialog can be rebuilt on resume: its constructor values,
 * the typed code, the seconds left on the resend countdown (-1 when none runs) and whether it
 * was closed normally.
 */
public class SMSDlgParam {
    private final String phoneNumber;
    private final String customerId;
    private final String username;
    private final String url;
    private final String password;
    /**
     * The code typed so far; settable, unlike the other constructor values, so what was typed
     * survives a rebuild.
     */
    private String validate;
    /**
     * Settable so that, when the dialog is rebuilt, the saved seconds drive the countdown instead
     * of the starting value; -1 means none runs.
     */
    private long waitSecond;
    private final String middleToken;
    private final String autoLogin;
    /**
     * False until set; lets a resume tell a dialog that was closed on purpose from one that should
     * be shown again.
     */
    private boolean closedNormal;

    public SMSDlgParam(String phoneNumber, String customerId, String username, String url, String password,
                       String validate, long waitSecond, String middleToken, String autoLogin) {
        this.phoneNumber = phoneNumber;
        this.customerId = customerId;
        this.username = username;
        this.url = url;
        this.password = password;
        this.validate = validate;
        this.waitSecond = waitSecond;
        this.middleToken = middleToken;
        this.autoLogin = autoLogin;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getUsername() {
        return username;
    }

    public String getUrl() {
        return url;
    }

    public String getPassword() {
        return password;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public long getWaitSecond() {
        return waitSecond;
    }

    public void setWaitSecond(long waitSecond) {
        this.waitSecond = waitSecond;
    }

    public String getMiddleToken() {
        return middleToken;
    }

    public String getAutoLogin() {
        return autoLogin;
    }

    public boolean isClosedNormal() {
        return closedNormal;
    }

    public void setClosedNormal(boolean closedNormal) {
        this.closedNormal = closedNormal;
    }
}
