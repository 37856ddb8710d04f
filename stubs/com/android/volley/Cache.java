/*
 * Stand-in for VolleyPlus (com.android.volley): the response cache of a queue. This queue sends
 * every request to the network and keeps no responses, so there is nothing to clear.
 */
package com.android.volley;

public class Cache {
    public void clear() {
    }
}
