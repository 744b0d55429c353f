package app.ui;

public final class Constants {
    public static final Boolean WECHAT_AUTH = false;
}
