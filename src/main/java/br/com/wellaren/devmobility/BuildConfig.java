package br.com.wellaren.devmobility;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.wellaren.sampa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sampa";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "5.1.0";
}
