package app.config;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "no.nordicsemi.android.ble.common";

    @Deprecated
    public static final String APPLICATION_ID_DEPRECATED = "no.nordicsemi.android.ble.common";

    public static final String VERSION_NAME = "";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 30;

}
