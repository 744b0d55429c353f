package com.dalraria.enums;

/**
 * Message.what codes sent to the main screen's handler; all at or above 0x2000, clear of the
 * ConnStatus values below it.
 */
public enum MessageValue {
    FLOWS(0x2000),
    ALL_DNS_FAIL(0x2001),
    INVALID_TOKEN(0x2002),
    INVALID_TOKEN_CHANGE_PASSWORD(0x2003),
    INVALID_TOKEN_FORCE_OFFLINE(0x2004),
    INVALID_TOKEN_LDAP_CHANGE(0x2005),
    HEART_BEAT_DISCONNECT(0x2006),
    HEART_BEAT_RECONNECT(0x2007);

    /**
     * Boxed: against an int Message.what it unboxes, but == between two Integers compares
     * references.
     */
    private final Integer value;

    MessageValue(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
