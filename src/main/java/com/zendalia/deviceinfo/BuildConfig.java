package com.zendalia.deviceinfo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String API_BASE_URL = "https://api.example";
    public static final String APPLICATION_ID = "com.example.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DELIVERY_COLLECTION_LIVE_ENABLED = true;
    public static final int VERSION_CODE = 311;
    public static final String VERSION_NAME = "3.1.3";
}
