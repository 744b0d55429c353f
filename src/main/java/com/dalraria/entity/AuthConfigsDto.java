package com.dalraria.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One DingTalk (or SSO) organisation's OAuth parameters, from the tenant's auth methods; authCode
 * is set when DingTalk returns a code. Read with Gson and passed between screens as a Parcelable.
 */
public class AuthConfigsDto implements Parcelable {
    private String appId;
    private String redirectUri;
    private String responseType;
    private String scope;
    private String nonce;
    private String state;
    private String prompt;
    private String organizationName;
    private String authCode;

    /**
     * No-argument constructor from which Gson fills the fields.
     */
    public AuthConfigsDto() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field means changing
     * both, or values land in the wrong field.
     */
    protected AuthConfigsDto(Parcel in) {
        appId = in.readString();
        redirectUri = in.readString();
        responseType = in.readString();
        scope = in.readString();
        nonce = in.readString();
        state = in.readString();
        prompt = in.readString();
        organizationName = in.readString();
        authCode = in.readString();
    }

    public static final Creator<AuthConfigsDto> CREATOR = new Creator<AuthConfigsDto>() {
        @Override
        public AuthConfigsDto createFromParcel(Parcel in) {
            return new AuthConfigsDto(in);
        }

        @Override
        public AuthConfigsDto[] newArray(int size) {
            return new AuthConfigsDto[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds only strings, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(redirectUri);
        dest.writeString(responseType);
        dest.writeString(scope);
        dest.writeString(nonce);
        dest.writeString(state);
        dest.writeString(prompt);
        dest.writeString(organizationName);
        dest.writeString(authCode);
    }

    public String getAppId() {
        return appId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getScope() {
        return scope;
    }

    public String getNonce() {
        return nonce;
    }

    public String getState() {
        return state;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * The only setter; authCode travels in the parcel with the other fields.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public String toString() {
        // nonce and authCode are left out of this text.
        return "AuthConfigsDto{appId=" + appId + ", redirectUri=" + redirectUri + ", responseType=" + responseType
                + ", scope=" + scope + ", state=" + state + ", prompt=" + prompt
                + ", organizationName=" + organizationName + "}";
    }
}
