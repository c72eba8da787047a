/*
 * Stand-in for the PTN SDK's PtnLog (the SDK cannot be had): logs through android.util.Log.
 */
package com.ptn.api;

import android.util.Log;

public class PtnLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
