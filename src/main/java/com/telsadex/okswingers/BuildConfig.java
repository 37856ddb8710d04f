package com.telsadex.okswingers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telsadex.okswingers";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "1.1.15";
    public static final boolean ENABLE_BUGSNAG = true;
}
