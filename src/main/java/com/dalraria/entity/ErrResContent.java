package com.dalraria.entity;

/**
 * A server error body: the message to show and the reason code of a 401 (1 password changed,
 * 3 forced offline, 5 LDAP change, other values an invalid token).
 */
public class ErrResContent {
    private String content;
    /**
     * -1 until the body sets a reason; it matches none of 1, 3 or 5, so it counts as an invalid
     * token.
     */
    private int invalidReasonCode = -1;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getInvalidReasonCode() {
        return invalidReasonCode;
    }

    public void setInvalidReasonCode(int invalidReasonCode) {
        this.invalidReasonCode = invalidReasonCode;
    }

    @Override
    public String toString() {
        return "ErrResContent{content=" + content + ", invalidReasonCode=" + invalidReasonCode + "}";
    }
}
