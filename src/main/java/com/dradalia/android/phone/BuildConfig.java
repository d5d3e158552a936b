package com.dradalia.android.phone;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
