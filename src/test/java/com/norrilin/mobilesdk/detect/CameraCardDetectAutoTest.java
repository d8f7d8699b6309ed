/*
 * Drives the automatic capture activity under Robolectric. start() launches it with fixed extras
 * and calls the preview's surface callbacks itself. It then takes the camera the activity opened
 * from the AppContext singleton. focus() touches the preview and completes the autofocus, and the
 * tests then hand the camera synthetic NV21 preview frames through the shadow's preview callback.
 * Results are read from two places: the shared CaptureListener, which records the cropping
 * callbacks in order, and the green pixels the ViewfinderView draws over a detected page. setUp
 * must run first so that the controller exists with the listener before any screen starts.
 */
package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.zcardcapture.ViewfinderView;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.util.WatermarkTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The automatic passport capture screen, started with the extras of the controller's
 * startAutoDetectCamera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCardDetectAutoTest {

    private final CaptureListener listener = new CaptureListener();
    private Activity app;
    private NorrilinAndroidMobileSDKController controller;
    /**
     * Set by start(), so every test calls start() before it touches these.
     */
    private RelativeLayout layout;
    private CameraPreviewAuto preview;
    private ViewfinderView viewfinder;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        controller = listener.controller(app);
    }

    private void start() {
        Intent intent = new Intent(app, CameraCardDetectAuto.class);
        intent.putExtra("cardType", 2);
        intent.putExtra("showWatermark", true);
        intent.putExtra("FLASHLIGHT", false);
        intent.putExtra("showStatusBar", false);
        intent.putExtra("showActionBar", false);
        CameraCardDetectAuto screen = Robolectric.buildActivity(CameraCardDetectAuto.class, intent).setup().get();
        // The first child of the content view is the capture layout; the preview sits at index 0,
        // while the viewfinder is found by its type rather than its index.
        layout = (RelativeLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ViewfinderView)
                viewfinder = (ViewfinderView) layout.getChildAt(i);
        }
        preview = (CameraPreviewAuto) layout.getChildAt(0);
        // The surface callbacks are invoked by hand in the platform's order, created then changed;
        // the isPreviewing check below shows that together they open the camera and start its
        // preview.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, preview.getWidth(), preview.getHeight());
        camera = AppContext.getInstance().getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    /** A touch, and the focus the camera then reports. */
    private void focus() {
        // ACTION_DOWN at (10, 10); the assertion requires that this touch alone makes the preview
        // ask the camera to autofocus.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
    }

    /**
     * An NV21 frame of the 320x240 preview: a dark background and, when asked, a light page over
     * the area the detector considers, with dark lines in its machine readable zone.
     */
    private static byte[] frame(boolean page, boolean mrz) {
        // NV21 is a full 320 by 240 luma plane of 76,800 bytes followed by 38,400 bytes of
        // interleaved chroma, 115,200 in all; the fill leaves the chroma at neutral 128, so only
        // the luma written below carries the picture.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // The page covers x 32..287 and y 34..205, which is 256 by 172 pixels.
                boolean onPage = page && x >= 32 && x < 288 && y >= 34 && y < 206;
                // There are two zone bands of nine rows each, y 170..178 and 186..194. Columns
                // where (x / 4) % 3 == 2 stay page, so x 44..47 and 56..59 are light while x
                // 40..43 and 48..55 are dark: eight dark pixels, then four light.
                boolean onLine = mrz && x >= 40 && x < 280 && (x / 4) % 3 != 2 && (y >= 170 && y < 179 || y >= 186 && y < 195);
                // Luma values are 40 on a line, 220 on the page and 30 elsewhere; a line wins over
                // the page it lies on.
                frame[y * 320 + x] = (byte) (onLine ? 40 : onPage ? 220 : 30);
            }
        }
        return frame;
    }

    /** The viewfinder's pixels that show a touched edge or zone. */
    private int marked() {
        Bitmap drawn = Bitmap.createBitmap(viewfinder.getWidth(), viewfinder.getHeight(), Bitmap.Config.ARGB_8888);
        viewfinder.draw(new Canvas(drawn));
        int marked = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                // Only exact Color.GREEN counts, so any other colour or blended shade is ignored.
                if (drawn.getPixel(x, y) == Color.GREEN)
                    marked++;
            }
        }
        return marked;
    }

    @Test
    public void pageWithItsZoneFoundAfterFocusIsCroppedAndHandedOn() throws Exception {
        // The height asserted below, 496, matches 739 * 172 / 256 ≈ 496.5, the proportion of the
        // 256 by 172 page.
        controller.setWidth(739);
        start();
        focus();
        shadowOf(camera).invokePreviewCallback(frame(true, true));
        // Waits for both start and finish, since the crop reaches the listener only after the main
        // looper runs its queued work.
        listener.await(2);

        assertTrue(marked() > 0);
        assertEquals("[start, finish]", listener.calls.toString());
        assertEquals(739, listener.bitmap.getWidth());
        assertEquals(496, listener.bitmap.getHeight());
        // (369, 100) lies on the upper page. (30, 400) scales back to about frame x 42, y 173,
        // which is on a dark run of the first zone band; hence its red is below 80.
        assertTrue(Color.red(listener.bitmap.getPixel(369, 100)) > 200);
        assertTrue(Color.red(listener.bitmap.getPixel(30, 400)) < 80);
    }

    @Test
    public void frameWithNothingInItClearsTheMarksAndCropsNothing() throws Exception {
        controller.setWatermarkText("Scanned by Example", 1, 2, 3, 4);
        start();
        focus();
        // A page without its zone is marked on the viewfinder, yet the listener stays silent.
        shadowOf(camera).invokePreviewCallback(frame(true, false));
        assertTrue(marked() > 0);

        // A frame with neither page nor zone removes every green mark.
        shadowOf(camera).invokePreviewCallback(frame(false, false));
        assertEquals(0, marked());
        assertTrue(listener.calls.isEmpty());

        // the automatic screen's watermark takes the margins permuted
        WatermarkTextView watermark = (WatermarkTextView) CaptureListener.text(layout, "Scanned by Example");
        // The margins were given as 1, 2, 3, 4 and come back as left 4, top 3, right 2, bottom 1,
        // the reverse of the manual screen's order.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) watermark.getLayoutParams();
        assertEquals(4, params.leftMargin);
        assertEquals(3, params.topMargin);
        assertEquals(2, params.rightMargin);
        assertEquals(1, params.bottomMargin);
    }
}
