/*
 * Exercises the manual capture activity under Robolectric. start() builds the intent with the
 * controller's current width and height, so controller settings must be made before it. preview()
 * runs the surface callbacks so that the camera in AppContext is opened and previewing. The tests
 * then deliver the photo themselves by calling onPictureTaken with a JPEG from photo(). Outcomes
 * are read from the listener's recorded calls and bitmap, from the messages found by text, from
 * the flashlight button and from the cropping state in AppContext.
 */
package com.norrilin.mobilesdk.detect;

import static com.norrilin.mobilesdk.detect.CaptureListener.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The manual capture screen, started with the extras of the controller's startManualCamera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCardDetectManualTest {

    private final CaptureListener listener = new CaptureListener();
    private Activity app;
    private NorrilinAndroidMobileSDKController controller;

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        controller = listener.controller(app);
    }

    /**
     * Card type, flashlight and the two bar flags vary per test; isBarcodeSide is always false
     * here, and the tests expect the two-argument finish to report back as false.
     */
    private CameraCardDetectManual start(int cardType, boolean flashlight, boolean statusBar, boolean actionBar) {
        Intent intent = new Intent(app, CameraCardDetectManual.class);
        intent.putExtra("cardType", cardType);
        intent.putExtra("isBarcodeSide", false);
        // These are read when the intent is built, so setWidth has to come before start().
        intent.putExtra("width", controller.getWidth());
        intent.putExtra("height", controller.getHeight());
        intent.putExtra("showWatermark", true);
        intent.putExtra("FLASHLIGHT", flashlight);
        intent.putExtra("showStatusBar", statusBar);
        intent.putExtra("showActionBar", actionBar);
        return Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup().get();
    }

    private static RelativeLayout layout(Activity screen) {
        return (RelativeLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The preview as the platform runs it: surface created, then sized. */
    private static CameraPreviewManual preview(Activity screen) {
        // As on the automatic screen, index 0 of the layout is the preview.
        CameraPreviewManual preview = (CameraPreviewManual) layout(screen).getChildAt(0);
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1920);
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1920);
        return preview;
    }

    /** A JPEG photo, dark, with a light card when asked. */
    private static byte[] photo(boolean withCard) {
        // The photo is 400 by 300 with a centred card at (80, 75)-(320, 225), 240 by 150. JPEG at
        // quality 90 only keeps colours approximately, which is why the colour checks use
        // thresholds.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(20, 20, 30));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 220, 200));
        if (withCard)
            canvas.drawRect(80, 75, 320, 225, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    @Test
    public void tapTakesThePictureAndTheCroppedCardIsHandedOn() throws Exception {
        // 504 * 150 / 240 = 315, the card's proportion, is the height asserted below, and (252,
        // 157) is the centre of the crop.
        controller.setWidth(504);
        CameraCardDetectManual screen = start(0, false, false, false);
        // Before focus the initial message shows, while the final one is laid out but hidden.
        TextView tapToFocus = text(layout(screen), "TAP TO FOCUS");
        TextView holdSteady = text(layout(screen), "HOLD STEADY");
        assertEquals(View.VISIBLE, tapToFocus.getVisibility());
        assertEquals(View.INVISIBLE, holdSteady.getVisibility());
        CameraPreviewManual preview = preview(screen);
        Camera camera = AppContext.getInstance().getCamera();
        assertTrue(shadowOf(camera).isPreviewing());

        // A click, rather than the touch the automatic screen uses, swaps the two messages and
        // requests autofocus.
        preview.performClick();
        assertEquals(View.GONE, tapToFocus.getVisibility());
        assertEquals(View.VISIBLE, holdSteady.getVisibility());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // the camera hands the JPEG it took to the preview
        preview.onPictureTaken(photo(true), camera);
        // Waits for start and the two-argument finish.
        listener.await(2);

        assertEquals("[start, finish side]", listener.calls.toString());
        assertFalse(listener.back);
        assertEquals(504, listener.bitmap.getWidth());
        assertEquals(315, listener.bitmap.getHeight());
        assertTrue(Color.red(listener.bitmap.getPixel(252, 157)) > 200);
        assertTrue(screen.isFinishing());
        // Once finished, AppContext reports the cropping as FINISHED and no longer processing.
        assertEquals(TaskState.FINISHED, AppContext.getInstance().getCroppingState());
        assertFalse(AppContext.getInstance().isProcessing());
    }

    @Test
    public void medicalCardPhotoWithoutACardGivesNull() throws Exception {
        // Card type 1 is kept on the preview. With it the result comes through the single-argument
        // finish, and a photo without a card yields a null bitmap while still reporting start and
        // finishing the screen.
        CameraCardDetectManual screen = start(1, false, false, false);
        CameraPreviewManual preview = preview(screen);
        assertEquals(1, preview.cardType);

        preview.onPictureTaken(photo(false), AppContext.getInstance().getCamera());
        listener.await(2);

        assertEquals("[start, finish]", listener.calls.toString());
        assertNull(listener.bitmap);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void flashlightButtonSwitchesTheTorch() {
        // The flash feature and the drawables are put in place before start(), because the screen
        // reads them when it builds the button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Drawable on = new ColorDrawable(Color.YELLOW);
        Drawable off = new ColorDrawable(Color.GRAY);
        controller.setFlashlightImageDrawable(on, off);
        // Margins are given as left, top, right, bottom; only left 5 and bottom 8 are checked.
        controller.setFlashlight(5, 6, 7, 8);
        // as the controller's start methods do
        Utils.setDrawableFlashlightOn(on);
        Utils.setDrawableFlashlightOff(off);
        CameraCardDetectManual screen = start(0, true, false, false);
        preview(screen);
        ImageButton button = null;
        for (int i = 0; i < layout(screen).getChildCount(); i++) {
            if (layout(screen).getChildAt(i) instanceof ImageButton)
                button = (ImageButton) layout(screen).getChildAt(i);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(5, params.leftMargin);
        assertEquals(8, params.bottomMargin);
        // The button starts on the off drawable. Each click toggles both the camera's flash mode,
        // between torch and off, and the drawable to match.
        assertSame(off, button.getDrawable());
        Camera camera = AppContext.getInstance().getCamera();

        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertSame(on, button.getDrawable());
        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertSame(off, button.getDrawable());
    }

    @Test
    public void messagesWatermarkAndBarsFollowTheSettings() {
        // A layout resource given as the initial message replaces the default TAP TO FOCUS text;
        // simple_list_item_1 contributes its text1 view.
        controller.setInitialMessageDescriptor(android.R.layout.simple_list_item_1);
        // The arguments are red, green, blue, then alpha, so 255, 0, 0 with 128 becomes the
        // background 0x80ff0000.
        controller.setFinalMessageDescriptor("KEEP STILL", 255, 0, 0, 128);
        controller.setWatermarkText("Scanned by Example", 1, 2, 3, 4);
        CameraCardDetectManual screen = start(0, false, true, true);

        assertTrue(layout(screen).findViewById(android.R.id.text1) != null);
        assertNull(text(layout(screen), "TAP TO FOCUS"));
        TextView keepStill = text(layout(screen), "KEEP STILL");
        assertEquals(View.INVISIBLE, keepStill.getVisibility());
        assertEquals(0x80ff0000, ((ColorDrawable) keepStill.getBackground()).getColor());
        // The watermark sits at the bottom right, with its margins taken in the order they were
        // given.
        RelativeLayout.LayoutParams watermark = (RelativeLayout.LayoutParams) text(layout(screen), "Scanned by Example").getLayoutParams();
        assertEquals(RelativeLayout.TRUE, watermark.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, watermark.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(1, watermark.leftMargin);
        assertEquals(2, watermark.topMargin);
        assertEquals(3, watermark.rightMargin);
        assertEquals(4, watermark.bottomMargin);
        assertTrue(screen.getActionBar().isShowing());

        // A second screen started with the action bar flag off hides the bar.
        assertFalse(start(0, false, true, false).getActionBar().isShowing());
    }

    @Test
    public void backCancelsTheCropping() {
        CameraCardDetectManual screen = start(0, false, false, false);
        // Back is pressed before any preview or picture exists.
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertEquals(TaskState.CANCELED, AppContext.getInstance().getCroppingState());
    }
}
