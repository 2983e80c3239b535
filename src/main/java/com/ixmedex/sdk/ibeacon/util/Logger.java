/*
 * Every output method checks the shared static logSwitch first, so setting it false silences all
 * instances and static calls together. Instance methods forward to the static tag-taking methods
 * with the tag given at construction, and syso writes to standard output instead of the Android
 * log.
 */
package com.ixmedex.sdk.ibeacon.util;

import android.util.Log;

/**
 * wrapper of android.util.Log<br>
 *
 */
public final class Logger {

    public static boolean logSwitch = true;
    private String tag;

    public static void syso(Object object) {
        if (logSwitch) System.out.println(object);
    }
    /**
     * A String argument selects this overload, and it prints the same way as the Object one.
     */
    public static void syso(String str) {
        if (logSwitch) System.out.println(str);
    }
    public Logger(String tag) {
        this.tag = tag;
    }

    public void v(String msg) {
        // The static method tests the switch again, so the result is the same whichever form is
        // called.
        if (logSwitch)
            v(this.tag, msg);
    }

    public void i(String msg) {
        if (logSwitch)
            i(this.tag, msg);
    }

    public void d(String msg) {
        if (logSwitch)
            d(this.tag, msg);
    }

    public void w(String msg) {
        if (logSwitch)
            w(this.tag, msg);
    }
    public void e(String msg) {
        if (logSwitch)
            e(this.tag, msg);
    }

    public static void v(String tag, String msg) {
        if (logSwitch) {
            Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logSwitch) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logSwitch) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logSwitch) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logSwitch) {
            Log.e(tag, msg);
        }
    }
}
