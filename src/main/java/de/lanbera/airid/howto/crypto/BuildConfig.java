package de.lanbera.airid.howto.crypto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.lanbera.airid.howto.crypto.keychain";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "keychain";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.9-keychain";
}
