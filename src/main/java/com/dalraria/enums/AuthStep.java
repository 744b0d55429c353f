package com.dalraria.enums;

/**
 * The sign-in step an auth result belongs to.
 */
public enum AuthStep {
    CUSTOMERID,
    USER,
    OAUTH2,
    /**
     * Mixed case, so name() and valueOf use exactly "DingAUTH".
     */
    DingAUTH
}
