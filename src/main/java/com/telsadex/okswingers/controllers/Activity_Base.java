/*
 * Requires each subclass activity to define how it records its current Context.
 */
package com.telsadex.okswingers.controllers;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public abstract class Activity_Base extends AppCompatActivity {
    public abstract void setContext(Context context);
}
