package com.cyvotor.antsinmypants;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
