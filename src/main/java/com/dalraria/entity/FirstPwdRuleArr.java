package com.dalraria.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The server's password rules: whether new-password rules apply, the message for a confirmation
 * that differs, and the rules (regex and the message shown when it does not match).
 */
public class FirstPwdRuleArr implements Serializable {
    private boolean newPwdRule;
    private String confirmPwdSame;
    private ArrayList<FirstPwdRuleDto> ruleArr;

    public boolean hasNewPwdRule() {
        return newPwdRule;
    }

    public String getConfirmPwdSame() {
        return confirmPwdSame;
    }

    public ArrayList<FirstPwdRuleDto> getRuleArr() {
        // A missing ruleArr gives a fresh empty list, so loops need no null check; adding to that
        // list stores nothing.
        return ruleArr == null ? new ArrayList<FirstPwdRuleDto>() : ruleArr;
    }
}
