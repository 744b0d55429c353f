package com.dalraria.enums;

/**
 * The login screen's panel; the int value travels as the "UIStyle" intent extra.
 */
public enum LoginUIStyle {
    CUSTOMER_UI(0),
    USERNAME_UI(1),
    SSO(2),
    DINGDING(3);

    private final int value;

    LoginUIStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown value gives CUSTOMER_UI. */
    public static LoginUIStyle fromValue(int value) {
        for (LoginUIStyle style : values()) {
            if (style.value == value) {
                return style;
            }
        }
        // A missing or unknown "UIStyle" extra falls back to the customer panel instead of
        // failing.
        return CUSTOMER_UI;
    }
}
