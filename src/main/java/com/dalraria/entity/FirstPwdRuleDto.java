package com.dalraria.entity;

import java.io.Serializable;

/**
 * One password rule: the regex a new password must match and the text shown when it does not.
 */
public class FirstPwdRuleDto implements Serializable {
    private String pwdRegularStr;
    /**
     * The message shown when pwdRegularStr does not match, read as is from the JSON.
     */
    private String clientName;

    public String getPwdRegularStr() {
        return pwdRegularStr;
    }

    public String getClientName() {
        return clientName;
    }
}
