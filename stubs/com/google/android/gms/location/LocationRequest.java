/* Stand-in for Google Play services location: how often and how precisely to locate. */
package com.google.android.gms.location;

/**
 * getFastestInterval gives min(interval, fastestInterval); setInterval never resets it to
 * interval/6.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getFastestInterval() {
        return Math.min(interval, fastestInterval);
    }

    int getPriority() {
        return priority;
    }
}
