package net.obtebex.animsatici;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "net.obtebex.animsatici";
    public static final String BUILD_TYPE = "debug";
    public static final String OBTEBEX_ORIGIN = "https://www.reminders.example";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";
}
