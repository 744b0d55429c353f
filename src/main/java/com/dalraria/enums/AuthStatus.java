package com.dalraria.enums;

/**
 * Client-side result codes, carried in ResponseResult.code next to the HTTP codes (0, 200, 401,
 * 404, 502) that callers test as raw numbers, so every value here lies above 1000.
 */
public enum AuthStatus {
    OPEN_BROWSER(1001),
    UNKNOWNHOST(1002),
    CONNECTERROR(1003),
    JSONERROR(1004),
    SWITCH_TO_LOCAL_UI(1005),
    INVALID_CODE_LENGTH(1006),
    OAUTH2_FAILED(1007),
    NO_RESULT_RETURN_BROWSER(1008),
    INVALID_CODE_CHALLENGE(1009),
    INVALID_STATE_PARAM(1010),
    ORCH_CONFIG_CHAGNE(1011),
    MISSING_PARAM(1012),
    TIMEOUT(1013),
    CHECK_VERSION_FAILED(1014),
    UNKNOWNERROR(1015),
    CLIENT_VERSION_LOW(1016),
    HAS_ORCH_UPGRADE(1017),
    CLASSCASTERROR(1018);

    private final int value;

    AuthStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
