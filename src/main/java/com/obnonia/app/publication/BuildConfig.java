package com.obnonia.app.publication;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("false");

    public static final String APPLICATION_ID = "com.obnonia.app";

    public static final String BUILD_TYPE = "pilote";

    public static final int VERSION_CODE = 9;

    public static final String VERSION_NAME = "1.4.0-pilote";
}
