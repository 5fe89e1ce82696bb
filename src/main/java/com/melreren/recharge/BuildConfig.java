package com.melreren.recharge;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
