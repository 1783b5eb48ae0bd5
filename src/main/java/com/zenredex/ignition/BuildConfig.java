package com.zenredex.ignition;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
