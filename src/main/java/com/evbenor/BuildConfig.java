package com.evbenor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
