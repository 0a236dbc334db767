package com.adobe.monocle.companion;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
