/*
 * Stand-in for Umeng APM's UMCrash (com.umeng.umcrash.UMCrash): the served AAR carries native
 * crash code (libcrashsdk.so, no x86_64) that cannot load here. generateCustomLog reports a caught
 * exception with a type label; this stand-in writes it to the log instead of uploading it.
 */
package com.umeng.umcrash;

import android.util.Log;

public class UMCrash {

    private static final String TAG = "UMCrash";

    public static void generateCustomLog(Throwable e, String type) {
        Log.e(TAG, type, e);
    }
}
