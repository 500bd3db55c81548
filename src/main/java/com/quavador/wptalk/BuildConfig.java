package com.quavador.wptalk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
