package app.common.main;

/**
 * Build constants (what the Gradle build generated). ACRA reads this class for its reports.
 * The version values are the ones the app itself uses (UpdateCheckJob's "1.22.8", SplashInitJob's 1704).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pl.mkonferencja.kikeevents";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1704;
    public static final String VERSION_NAME = "1.22.8";
}
