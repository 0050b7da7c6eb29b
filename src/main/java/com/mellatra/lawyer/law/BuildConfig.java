package com.mellatra.lawyer.law;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
