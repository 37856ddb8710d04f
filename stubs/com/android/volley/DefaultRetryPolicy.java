/* Stand-in for VolleyPlus (com.android.volley): the timeout and retries of a request. */
package com.android.volley;

public class DefaultRetryPolicy {
    private int timeoutMs;
    private int retriesLeft;
    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this(2500, 1, 1f);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.timeoutMs = initialTimeoutMs;
        this.retriesLeft = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    public int getCurrentTimeout() { return timeoutMs; }

    /** False when no retry is left; else grows the timeout for the next try. */
    public boolean retry() {
        if (retriesLeft-- <= 0) return false;
        timeoutMs += (int) (timeoutMs * backoffMultiplier);
        return true;
    }
}
