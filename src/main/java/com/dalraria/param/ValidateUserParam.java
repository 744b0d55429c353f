package com.dalraria.param;

import com.dalraria.BaseLoginActivity;
import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.enums.LoginUIStyle;

import java.util.HashMap;

/**
 * The arguments of a pending sign-in, handed back with the version check result so the login
 * screen can go on with ApiClient.authenticate once no upgrade stops it.
 */
public class ValidateUserParam {
    private final String authUrl;
    private final LoginUIStyle uiStyle;
    private final String customerId;
    private final boolean manualLogin;
    /**
     * Holds the login activity for as long as this object lives, until the version check result is
     * handled.
     */
    private final BaseLoginActivity activity;
    private final String id;
    private final String token;
    private final boolean changePass;
    private final String password;
    private final String username;
    private final String validation;
    private final String otpMiddleToken;
    /**
     * Stored as passed, not copied; changes the caller makes to the map show through getMapParam.
     */
    private final HashMap<String, String> mapParam;
    private final AuthConfigsDto authDingDto;

    /**
     * Fourteen positional values, many of them Strings side by side; a swapped argument still
     * compiles, so keep the order exactly.
     */
    public ValidateUserParam(String authUrl, LoginUIStyle uiStyle, String customerId, boolean manualLogin,
                             BaseLoginActivity activity, String id, String token, boolean changePass,
                             String password, String username, String validation, String otpMiddleToken,
                             HashMap<String, String> mapParam, AuthConfigsDto authDingDto) {
        this.authUrl = authUrl;
        this.uiStyle = uiStyle;
        this.customerId = customerId;
        this.manualLogin = manualLogin;
        this.activity = activity;
        this.id = id;
        this.token = token;
        this.changePass = changePass;
        this.password = password;
        this.username = username;
        this.validation = validation;
        this.otpMiddleToken = otpMiddleToken;
        this.mapParam = mapParam;
        this.authDingDto = authDingDto;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    /**
     * Tells which panel the sign-in started from, so authentication can go on with the matching
     * flow.
     */
    public LoginUIStyle getUIStyle() {
        return uiStyle;
    }

    public String getCustomerId() {
        return customerId;
    }

    public boolean isManualLogin() {
        return manualLogin;
    }

    public BaseLoginActivity getActivity() {
        return activity;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public boolean isChangePass() {
        return changePass;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String getValidation() {
        return validation;
    }

    public String getOtpMiddleToken() {
        return otpMiddleToken;
    }

    public HashMap<String, String> getMapParam() {
        return mapParam;
    }

    public AuthConfigsDto getAuthDingDto() {
        return authDingDto;
    }
}
