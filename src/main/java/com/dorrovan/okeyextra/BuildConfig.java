package com.dorrovan.okeyextra;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
