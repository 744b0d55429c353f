package com.android.dingtalk.openauth;

/**
 * @hide
 */
public final class R {

    /**
    * @hide
    */
    public static final class drawable {
        public static final int auth_back = 0x7f07005c;
        public static final int auth_close = 0x7f07005d;
    }

    /**
    * @hide
    */
    public static final class layout {
        public static final int auth_title_bar_layout = 0x7f0b002e;
        public static final int auth_webview_layout = 0x7f0b002f;
    }

    /**
    * @hide
    */
    public static final class string {
        public static final int auth_cancel = 0x7f100032;
        public static final int auth_continue = 0x7f100034;
        public static final int auth_notification_error_ssl_cert_invalid = 0x7f100035;
        public static final int auth_notification_error_ssl_date_invalid = 0x7f100036;
        public static final int auth_notification_error_ssl_expired = 0x7f100037;
        public static final int auth_notification_error_ssl_id_mismatch = 0x7f100038;
        public static final int auth_notification_error_ssl_invalid = 0x7f100039;
        public static final int auth_notification_error_ssl_not_yet_valid = 0x7f10003a;
        public static final int auth_notification_error_ssl_untrusted = 0x7f10003b;
    }

    /**
    * @hide
    */
    public static final class id {
        public static final int back_icon = 0x7f08005a;
        public static final int close_icon = 0x7f08008c;
        public static final int title_bar = 0x7f080236;
        public static final int ui_common_base_ui_activity_root = 0x7f08024e;
        public static final int ui_common_base_ui_activity_status_bar_placeholder = 0x7f08024f;
        public static final int webview = 0x7f08028c;
    }
}
