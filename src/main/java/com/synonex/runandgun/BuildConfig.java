package com.synonex.runandgun;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.synonex.runandgun";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "etc2";
    public static final int VERSION_CODE = 20020;
    public static final String VERSION_NAME = "1.3.2";
}
