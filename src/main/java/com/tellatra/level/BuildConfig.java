package com.tellatra.level;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
