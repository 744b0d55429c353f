/*
 * Carries the outcome of a request: a numeric code, a content string, an optional customer id and
 * optional error details. A code of -1 with empty content means nothing was set.
 */
package com.dalraria.entity;

import android.text.TextUtils;

public class ResponseResult {

    /**
     * -1 marks "no code set" until a constructor or setCode assigns one.
     */
    public int code = -1;
    public String content = "";
    public String customerId;
    public ErrResContent errResContent;

    public ResponseResult() {
    }

    public ResponseResult(int code) {
        this.code = code;
    }

    public ResponseResult(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public ResponseResult(int code, String content, ErrResContent errResContent) {
        this.code = code;
        this.content = content;
        this.errResContent = errResContent;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ErrResContent getErrResContent() {
        return errResContent;
    }

    public void setErrResContent(ErrResContent errResContent) {
        this.errResContent = errResContent;
    }

    /**
     * Returns -1, the same value as the unset code, when there are no error details.
     */
    public int getInvalidReasonCode() {
        if (errResContent != null) {
            return errResContent.getInvalidReasonCode();
        }
        return -1;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * True for code 401, or when content contains "401" anywhere. For example, code 500 with
     * content "auth 401" gives true, and so does content "14012".
     */
    public boolean has401() {
        return code == 401 ||
                (!TextUtils.isEmpty(content) && content.contains("401"));
    }

    @Override
    public String toString() {
        // customerId is not included in this text.
        final StringBuilder sb = new StringBuilder("ResponseResult{");
        sb.append("code=").append(code);
        sb.append(", content='").append(content).append('\'');
        sb.append(", errResContent=").append(errResContent);
        sb.append('}');
        return sb.toString();
    }
}
