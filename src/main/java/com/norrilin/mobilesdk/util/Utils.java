/*
 * Static helpers with no per-call state: a debug-level log wrapper, a network check that defers to
 * HttpRequestTask, and three drawable slots. The drawables are process-wide, read null until their
 * setters run, and keep the last value set.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Logging, the network check, and the drawables the controller hands to the capture screens.
 */
public class Utils {

    private static Drawable drawableFlashlightOn;
    private static Drawable drawableFlashlightOff;
    private static Drawable drawablePDF417;

    public static void appendLog(String tag, String text) {
        // Goes to the device log at debug level; the card tests scan that log to check that card
        // data never appears in it.
        Log.d(tag, text);
    }

    /**
     * True only when an active network exists and is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        return HttpRequestTask.isNetworkAvailable(context);
    }

    public static Drawable getDrawableFlashlightOn() {
        return drawableFlashlightOn;
    }

    public static void setDrawableFlashlightOn(Drawable drawable) {
        drawableFlashlightOn = drawable;
    }

    public static Drawable getDrawableFlashlightOff() {
        return drawableFlashlightOff;
    }

    public static void setDrawableFlashlightOff(Drawable drawable) {
        drawableFlashlightOff = drawable;
    }

    public static Drawable getDrawablePDF417() {
        return drawablePDF417;
    }

    public static void setDrawablePDF417(Drawable drawable) {
        drawablePDF417 = drawable;
    }
}
