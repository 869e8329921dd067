package hti.com.bnct.irthermometer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "hti.com.bnct.irthermometer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.7";
}
