package com.obsaTix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
