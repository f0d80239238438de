package com.crm.phonebridge;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "com.crm.phonebridge";
    public static final String  BUILD_TYPE = "debug";
    public static final int     VERSION_CODE = 10;
    public static final String  VERSION_NAME = "2.3";
}
