/*
 * Single-method callback that delivers a response as an untyped Object, so implementers must cast
 * it.
 */
package com.telsadex.okswingers.interfaces;

public interface OnVolleyCompletionListener {
    void onVolleyComplete(Object response);
}
