package com.ixvovia.iSOSAndroid;

public final class BuildConfig {
    public final static boolean DEBUG =  false ;
}
