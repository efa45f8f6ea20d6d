package com.evlatro.applications.lighting;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
