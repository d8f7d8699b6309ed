/*
 * Records what the cropping screens report and holds the helpers their tests share. controller()
 * gives each test a fresh controller registered with this listener, await() runs the main looper
 * until results arrive, and text() finds a view by the text it shows.
 */
package com.norrilin.mobilesdk.detect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's cropping listener for the capture screens' tests, and what they share.
 */
public class CaptureListener implements CardCroppingListener {

    /**
     * Callback names in arrival order, so tests can compare whole sequences such as [start, finish
     * side].
     */
    public final List<String> calls = new ArrayList<String>();
    public Bitmap bitmap;
    /**
     * Stays null until the two-argument finish arrives. bitmap and back keep their last values
     * even when calls is cleared.
     */
    public Boolean back;
    public String pdf417;

    public void onCardCroppingStart(Activity activity) {
        calls.add("start");
    }

    public void onCardCroppingFinish(Bitmap croppedImage) {
        bitmap = croppedImage;
        calls.add("finish");
    }

    public void onCardCroppingFinish(Bitmap croppedImage, boolean isBack) {
        bitmap = croppedImage;
        back = isBack;
        calls.add("finish side");
    }

    public void onPDF417Finish(String pdf417) {
        this.pdf417 = pdf417;
        calls.add("pdf417");
    }

    /** Runs the main looper until the listener has had the given number of calls. */
    public void await(int count) throws InterruptedException {
        // Gives up after 20 seconds without failing, which leaves the caller's assertions to
        // report any missing calls. Each pass sleeps 20 ms so background work can post its
        // results, then runs whatever the main looper has queued.
        long end = System.currentTimeMillis() + 20000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A new controller, as an app that has just called getInstance(activity), with this listener;
     * the camera of an earlier test is let go.
     */
    public NorrilinAndroidMobileSDKController controller(Activity app) throws Exception {
        // The controller keeps its singleton in a private static field. Clearing it makes
        // getInstance build a new controller, and releasing the camera first frees whatever an
        // earlier screen opened.
        Field instance = NorrilinAndroidMobileSDKController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppContext.getInstance().releaseCamera();
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(app);
        controller.setCardCroppingListener(this);
        return controller;
    }

    /** The first text view under the given view that shows the text. */
    public static TextView text(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth first and returns null when no view matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
