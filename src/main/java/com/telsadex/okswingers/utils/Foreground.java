/*
 * Reports whether the app is in the foreground by following the lifecycle of its activities, and
 * remembers which of them is on screen. init registers one instance on the Application and
 * replaces any earlier one. A resume marks the app as foreground and cancels any pending check. A
 * pause posts a check to the main looper, and that check reports background only if no activity
 * has resumed within CHECK_DELAY. The shared flags and the pending runnable are read and written
 * only from lifecycle callbacks and the main-looper handler.
 */
package com.telsadex.okswingers.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground, from the lifecycle of its activities: listeners hear
 * onBecameForeground when an activity resumes after the app was in the background, and
 * onBecameBackground shortly after the last one pauses without another resuming. It also knows
 * which activity is on screen.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    /**
     * Milliseconds between a pause and the background check; moving between two activities resumes
     * the next one well inside this window, so no background event fires.
     */
    public static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener can add listeners while the loops below are iterating.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean foreground;
    /**
     * Starts paused, so a check that runs before any resume finds nothing to report.
     */
    private boolean paused = true;
    private ComponentName visibleActivity;
    /**
     * The pending background check, kept so that a resume or a later pause can cancel it.
     */
    private Runnable check;

    public static Foreground init(Application application) {
        // Unregistering the old instance keeps a second init from delivering every event twice.
        if (instance != null) application.unregisterActivityLifecycleCallbacks(instance);
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static Foreground get(Context context) {
        // A lazily created instance only sees activities that resume after this point, so it
        // reports not foreground until then.
        if (instance == null) init((Application) context.getApplicationContext());
        return instance;
    }

    public void addListener(Listener listener) {
        // A listener added twice is still told only once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public ComponentName getVisibleActivity() {
        return visibleActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        visibleActivity = activity.getComponentName();
        boolean wasBackground = !foreground;
        foreground = true;
        // Example: activity A pauses and posts the check, then B resumes 100 ms later; the check
        // is removed, foreground stays true and listeners hear nothing.
        if (check != null) handler.removeCallbacks(check);
        if (wasBackground) {
            for (Listener l : listeners) l.onBecameForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        // Only the latest pause may report background.
        if (check != null) handler.removeCallbacks(check);
        handler.postDelayed(check = () -> {
            // Both flags are read again when the check runs, because a resume may have come after
            // the post.
            if (foreground && paused) {
                foreground = false;
                visibleActivity = null;
                for (Listener l : listeners) l.onBecameBackground();
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Forgets the shown activity only when it is destroyed while paused and no other activity
        // has resumed since.
        if (activity.getComponentName().equals(visibleActivity) && paused) visibleActivity = null;
    }
}
