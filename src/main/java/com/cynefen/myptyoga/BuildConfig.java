package com.cynefen.myptyoga;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
