package com.taldatec.moboplus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
