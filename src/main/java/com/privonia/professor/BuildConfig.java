package com.privonia.professor;

/** Clase BuildConfig sustituta: metadatos de versión del build. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.privonia.professor";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "12.0";
}
