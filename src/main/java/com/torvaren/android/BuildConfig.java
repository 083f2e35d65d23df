package com.torvaren.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "example.brandco.vpn";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10018;
    public static final String VERSION_NAME = "1.0.18";
    public static final String BRAND_ID = "brandco";
    public static final String API_BASE_URL = "https://api.brandco.example/api/v1";
}
