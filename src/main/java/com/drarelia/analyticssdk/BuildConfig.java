package com.drarelia.analyticssdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.drarelia.analyticssdk";
    public static final String BUILD_TYPE = "release";
}
