package com.dalraria.enums;

/**
 * The kind of the active network.
 */
public enum NetworkType {
    WIFI,
    /**
     * Only two kinds; there is no value for any other network.
     */
    MOBILE
}
