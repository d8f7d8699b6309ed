/*
 * Keeps one process-wide flag in a lazily created instance: onActivityResumed sets it,
 * onActivityPaused clears it, and it reads false until the first resume.
 */
package com.norrilin.mobilesdk;

/**
 * Records whether one of the library's screens is in the foreground.
 */
public class BackgroundStateListener {

    private static BackgroundStateListener instance = null;

    private boolean inForeground = false;

    public static synchronized BackgroundStateListener getInstance() {
        if (instance == null)
            instance = new BackgroundStateListener();

        return instance;
    }

    public void onActivityResumed() {
        inForeground = true;
    }

    public void onActivityPaused() {
        inForeground = false;
    }
}
