/*
 * Stand-in for Bugsnag's error reporting, an outside service that is not rebuilt: init does
 * nothing, and nothing is sent anywhere.
 */
package com.bugsnag.android;

import android.content.Context;

public final class Bugsnag {
    public static void init(Context context) {
    }
}
