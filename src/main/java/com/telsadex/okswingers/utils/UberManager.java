package com.telsadex.okswingers.utils;

import com.telsadex.okswingers.controllers.Activity_Main;

/**
 * Holds the live main activity for the whole app.
 */
public class UberManager {
    private static UberManager instance;
    private Activity_Main mainActivity;

    public static synchronized UberManager getInstance() {
        if (instance == null) instance = new UberManager();
        return instance;
    }

    public void setMainActivity(Activity_Main mainActivity) {
        this.mainActivity = mainActivity;
    }
}
