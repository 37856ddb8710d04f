/* Stand-in for Firebase Analytics, which needs Google's services: logs each event. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Writes each event to the log; nothing is sent.
 */
public class FirebaseAnalytics {
    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
