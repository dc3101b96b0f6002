package com.welnodor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.welnodor.app";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 100;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String PRIVACY_URL = "https://acmemedia.example/gizlilik.php";
    public static final String PUBLISHER_NAME = "ACME MEDIA";
    public static final String SUPPORT_EMAIL = "destek@acmemedia.example";
}
