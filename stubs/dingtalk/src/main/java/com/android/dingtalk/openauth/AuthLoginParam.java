// Stand-in for the DingTalk open-auth SDK (com.android.dingtalk.openauth), which cannot be had
// here: only the members the app calls.
package com.android.dingtalk.openauth;

/**
 * The OAuth parameters of a DingTalk sign-in, built with AuthLoginParamBuilder.
 */
public class AuthLoginParam {
    public final String appId;
    public final String redirectUri;
    public final String responseType;
    public final String scope;
    public final String nonce;
    public final String state;
    public final String prompt;

    private AuthLoginParam(AuthLoginParamBuilder b) {
        appId = b.appId;
        redirectUri = b.redirectUri;
        responseType = b.responseType;
        scope = b.scope;
        nonce = b.nonce;
        state = b.state;
        prompt = b.prompt;
    }

    public static class AuthLoginParamBuilder {
        private String appId;
        private String redirectUri;
        private String responseType;
        private String scope;
        private String nonce;
        private String state;
        private String prompt;

        public static AuthLoginParamBuilder newBuilder() {
            return new AuthLoginParamBuilder();
        }

        public AuthLoginParamBuilder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public AuthLoginParamBuilder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public AuthLoginParamBuilder responseType(String responseType) {
            this.responseType = responseType;
            return this;
        }

        public AuthLoginParamBuilder scope(String scope) {
            this.scope = scope;
            return this;
        }

        public AuthLoginParamBuilder nonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public AuthLoginParamBuilder state(String state) {
            this.state = state;
            return this;
        }

        public AuthLoginParamBuilder prompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public AuthLoginParam build() {
            return new AuthLoginParam(this);
        }
    }
}
