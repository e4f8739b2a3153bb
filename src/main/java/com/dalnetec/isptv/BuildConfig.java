package com.dalnetec.isptv;

/**
 * Automatisch generierte Build-Konfiguration.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalnetec.isptv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.20";
    public static final int VERSION_CODE = 21;
}
