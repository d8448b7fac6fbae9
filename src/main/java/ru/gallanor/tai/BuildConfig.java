package ru.gallanor.tai;

public final class BuildConfig {
  public static final String API_BASE_URL = "https://service.example/";
  public static final String APPLICATION_ID = "ru.gallanor.tai";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FIREBASE_API_KEY = "";
  public static final String FIREBASE_APPLICATION_ID = "";
  public static final String FIREBASE_SENDER_ID = "";
  public static final String FIREBASE_PROJECT_ID = "";
  public static final int VERSION_CODE = 97;
  public static final String VERSION_NAME = "1.12.11";
}
