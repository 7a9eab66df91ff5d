package com.evritix.ebike;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
