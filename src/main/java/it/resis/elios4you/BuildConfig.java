package it.resis.elios4you;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.resis.elios4you";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elios4you";
  public static final int VERSION_CODE = 4878;
  public static final String VERSION_NAME = "3.0.4.4878";
}
