package app.ui;

import com.dalraria.BuildConfig;

public final class Constants {
    /**
     * Constant false, so code that tests it always sees the disabled value.
     */
    public static final Boolean WECHAT_AUTH = false;
    /** The app variant with the Appex main screen. */
    public static final Boolean isAppex = BuildConfig.SUPPORT_APPEX;
    /** Server texts in English only, whatever the locale. */
    public static final boolean englishOnly = false;
}
