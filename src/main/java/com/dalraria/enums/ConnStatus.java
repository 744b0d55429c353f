package com.dalraria.enums;

/**
 * VPN connection status. Its int travels as Message.what, where values below 0x2000 mean a
 * status (MessageValue codes start at 0x2000).
 */
public enum ConnStatus {
    DISCONNECTION(0),
    CONNECTING(1),
    CONNECTION(2),
    /**
     * Keep every value below 0x2000, or a status sent as Message.what would be read as a
     * MessageValue.
     */
    DISCONNECTING(3);

    private final int value;

    ConnStatus(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }

    /** An unknown value gives DISCONNECTION. */
    public static ConnStatus fromInt(int value) {
        for (ConnStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return DISCONNECTION;
    }
}
