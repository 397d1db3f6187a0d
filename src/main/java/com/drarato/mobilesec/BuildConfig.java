package com.drarato.mobilesec;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
