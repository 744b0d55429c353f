package com.dalraria.enums;

/**
 * Client-side result codes, carried in ResponseResult.code next to the HTTP codes (0, 200, 401,
 * 404, 502) that callers test as raw numbers and the server's error codes (1001-1200), so every
 * value here lies above 9000.
 */
public enum AuthStatus {
    /**
     * Keep new values unique and above 9000: a code equal to an HTTP or server code would be read
     * as that one.
     */
    OPEN_BROWSER(9001),
    UNKNOWNHOST(9002),
    CONNECTERROR(9003),
    JSONERROR(9004),
    SWITCH_TO_LOCAL_UI(9005),
    INVALID_CODE_LENGTH(9006),
    OAUTH2_FAILED(9007),
    NO_RESULT_RETURN_BROWSER(9008),
    INVALID_CODE_CHALLENGE(9009),
    INVALID_STATE_PARAM(9010),
    ORCH_CONFIG_CHAGNE(9011),
    MISSING_PARAM(9012),
    TIMEOUT(9013),
    CHECK_VERSION_FAILED(9014),
    UNKNOWNERROR(9015),
    CLIENT_VERSION_LOW(9016),
    HAS_ORCH_UPGRADE(9017),
    CLASSCASTERROR(9018);

    private final int value;

    AuthStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
