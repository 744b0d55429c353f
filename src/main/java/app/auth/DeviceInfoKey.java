/*
 * Enumerates sixteen device attributes as named constants, ranging from type, system and version
 * through locale, network addresses and memory figures.
 */
package app.auth;

public enum DeviceInfoKey {
    DEVICE_TYPE,
    DEVICE_SYSTEM_NAME,
    DEVICE_VERSION,
    DEVICE_MANUFACTURE,
    DEVICE_LANGUAGE,
    DEVICE_TIME_ZONE,
    DEVICE_LOCAL_COUNTRY_CODE,
    DEVICE_CURRENT_DATE_TIME,
    DEVICE_HARDWARE_MODEL,
    DEVICE_NUMBER_OF_PROCESSORS,
    DEVICE_LOCALE,
    DEVICE_NETWORK_TYPE,
    DEVICE_IP_ADDRESS_IPV4,
    DEVICE_MAC_ADDRESS,
    DEVICE_TOTAL_MEMORY,
    DEVICE_FREE_MEMORY
}
