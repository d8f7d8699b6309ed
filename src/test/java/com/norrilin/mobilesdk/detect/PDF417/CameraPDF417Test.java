/*
 * Runs the PDF417 scanning activity under Robolectric with the recognizer refusing its licence.
 * The tests then drive the screen by calling its recognizer callbacks directly: scan() reports
 * successful results, onImageAvailable receives frames built by frame(), and wait() advances the
 * main looper's clock to run the timeout dialog's countdown. start() copies the dialog texts and
 * the crop flag out of the controller, so controller settings must come before it. Outcomes come
 * from the shared listener, the result code, the latest toast and the latest alert dialog.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import static com.norrilin.mobilesdk.detect.CaptureListener.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.microblink.image.Image;
import com.microblink.image.ImageFormat;
import com.microblink.image.ImagePlane;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.barcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.barcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.recognition.RecognitionType;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.CaptureListener;
import com.norrilin.mobilesdk.util.Utils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The PDF417 scanning screen, started with the extras of the controller's startPdf417Camera.
 * The recognizer refuses its licence, as it does here, and the tests go on from there, calling
 * the screen as the recognizer would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPDF417Test {

    private final CaptureListener listener = new CaptureListener();
    private Activity app;
    private NorrilinAndroidMobileSDKController controller;

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(Activity.class).setup().get();
        controller = listener.controller(app);
    }

    private CameraPDF417 start(boolean flashlight) throws Exception {
        // The dialog texts and the crop flag are private on the controller, so reflection reads
        // them as they stand after the test's setters have run.
        Field texts = NorrilinAndroidMobileSDKController.class.getDeclaredField("pdf417BarcodeDialogTexts");
        texts.setAccessible(true);
        Field crop = NorrilinAndroidMobileSDKController.class.getDeclaredField("canCropBarcode");
        crop.setAccessible(true);
        Intent intent = new Intent(app, CameraPDF417.class);
        intent.putExtra("FLASHLIGHT", flashlight);
        intent.putExtra("WATERMARK", true);
        intent.putExtra("PDF417BARCODEDIALOG", (String[]) texts.get(controller));
        intent.putExtra("canCropBarcode", crop.getBoolean(controller));
        intent.putExtra("showStatusBar", false);
        intent.putExtra("showActionBar", false);
        intent.putExtra("EXTRAS_LICENSE_KEY", "YOUR-BARCODE-LICENSE-KEY");
        intent.putExtra("EXTRAS_LICENSEE", "YOUR-LICENSEE");
        Pdf417RecognizerSettings settings = new Pdf417RecognizerSettings();
        settings.setNullQuietZoneAllowed(true);
        intent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", new RecognizerSettings[]{settings});
        return Robolectric.buildActivity(CameraPDF417.class, intent).setup().get();
    }

    private static void scan(CameraPDF417 screen, int times) {
        for (int i = 0; i < times; i++) {
            // Each call reports one successful result with the same content; the screen counts
            // these calls, and the listener hears nothing until enough of them have arrived.
            screen.onScanningDone(new BaseRecognitionResult[]{new Pdf417ScanResult("@ANSI DLDAQD1234567")}, RecognitionType.SUCCESSFUL);
        }
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock by the given time and runs every task that falls due,
        // which is what fires or skips the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void refusedLicenceShowsItsToastAndTheScreenIsStillBuilt() throws Exception {
        // The flash feature and drawables are set before start(), because the overlay is built
        // while the screen starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Bitmap barcode = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        Drawable on = new ColorDrawable(Color.YELLOW);
        Drawable off = new ColorDrawable(Color.GRAY);
        // as the controller's startPdf417Camera does
        Utils.setDrawablePDF417(new BitmapDrawable(app.getResources(), barcode));
        Utils.setDrawableFlashlightOn(on);
        Utils.setDrawableFlashlightOff(off);
        CameraPDF417 screen = start(true);

        // The toast reports the refused licence, and the screen is finishing, yet its overlay
        // still exists and is checked below.
        assertEquals("Invalid licence key", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        ViewGroup recognizer = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the recognizer view is the overlay: the barcode image is at index 0, the
        // watermark text lies beneath it and the flashlight button is at index 2.
        ViewGroup overlay = (ViewGroup) recognizer.getChildAt(1);
        assertSame(barcode, ((BitmapDrawable) ((ImageView) overlay.getChildAt(0)).getDrawable()).getBitmap());
        assertNotNull(text(overlay, "Powered By Northwind Labs"));
        ImageButton flashlight = (ImageButton) overlay.getChildAt(2);
        assertSame(off, flashlight.getDrawable());

        flashlight.performClick();
        // The drawable changes only after the main looper runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(on, flashlight.getDrawable());
    }

    @Test
    public void fifthScanHandsTheBarcodeOnAndStopsTheCountdown() throws Exception {
        CameraPDF417 screen = start(false);
        // Four successful scans pass nothing on; the fifth hands the barcode text to
        // onPDF417Finish.
        scan(screen, 4);
        assertTrue(listener.calls.isEmpty());

        scan(screen, 1);
        assertEquals("[pdf417]", listener.calls.toString());
        assertEquals("@ANSI DLDAQD1234567", listener.pdf417);
        // Twenty seconds is longer than any countdown tested here, so the absence of a dialog
        // shows that the fifth scan stopped it.
        wait(20);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void timeoutDialogShowsTheAppsTextsAndItsExitReportsNA() throws Exception {
        // The arguments are title, message, timeout in seconds, positive text and negative text.
        // With a timeout of 3 the dialog is absent at 2 seconds and shown at 3.
        controller.setPdf417BarcodeDialogWaitingBarcode("Barcode", "Still nothing?", 3, "Again", "Leave");
        CameraPDF417 screen = start(false);
        wait(2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        wait(1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Barcode", shadowOf(dialog).getTitle().toString());
        assertEquals("Still nothing?", shadowOf(dialog).getMessage().toString());
        assertEquals("Again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button reports NA as the barcode, sets RESULT_CANCELED and dismisses the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pdf417]", listener.calls.toString());
        assertEquals("NA", listener.pdf417);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timeoutDialogHasDefaultTextsAndRetryRestartsTheCountdown() throws Exception {
        start(false);
        // Without the app's own texts the countdown lasts 10 seconds and the default texts are
        // used.
        wait(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NorrilinMobileSDK", shadowOf(dialog).getTitle().toString());
        assertEquals("Unable to scan the barcode?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Retry dismisses the dialog and restarts the countdown from zero. After 9 more seconds no
        // new dialog exists, and at 10 the same dialog is showing again, with nothing passed on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        wait(9);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        wait(1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(listener.calls.isEmpty());
    }

    /** A 200x120 frame in the given format: dark, with a light card in its middle. */
    private static Image frame(ImageFormat format) {
        int width = 200;
        int height = 120;
        // BGRA_8888 uses four bytes per pixel and every other format one. ALPHA_8 rows carry 8
        // bytes of padding, 208 in all, so whatever reads the frame must honour rowStride.
        int bytesPerPixel = format == ImageFormat.BGRA_8888 ? 4 : 1;
        int rowStride = width * bytesPerPixel + (format == ImageFormat.ALPHA_8 ? 8 : 0);
        // NV21 needs half as much again for chroma, 200 * 120 * 3 / 2 = 36,000 bytes; every other
        // format needs exactly rowStride * height.
        ByteBuffer buffer = ByteBuffer.allocate(rowStride * height * (format == ImageFormat.YUV_NV21 ? 3 : 2) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The card covers x 40..159 and y 24..95, 120 by 72 in the middle, at value 230
                // against 20 outside it.
                byte value = (byte) (x >= 40 && x < 160 && y >= 24 && y < 96 ? 230 : 20);
                for (int i = 0; i < bytesPerPixel; i++) {
                    // For BGRA the fourth byte is alpha and is set opaque; the other bytes take
                    // the grey value.
                    buffer.put(y * rowStride + x * bytesPerPixel + i, i == 3 ? (byte) 255 : value);
                }
            }
        }
        // For NV21 only, the chroma after the 24,000 luma bytes is set to neutral 128.
        for (int i = width * height; format == ImageFormat.YUV_NV21 && i < buffer.capacity(); i++) {
            buffer.put(i, (byte) 128);
        }
        ImagePlane plane = new ImagePlane(buffer, rowStride, bytesPerPixel);
        return new Image(format, width, height, new ImagePlane[]{plane}, new Rect(0, 0, width, height));
    }

    @Test
    @Config(shadows = ShadowYuvImageEncoder.class)
    public void withCropSetEachImageFormatIsCroppedAfterTheFourthScan() throws Exception {
        // With cropping on, the fourth scan rather than the fifth lets the next frame be cropped.
        // The crop arrives as start followed by the two-argument finish, with back false.
        controller.setCropBarcode(true);
        controller.setWidth(240);
        // Every format goes through a fresh screen. calls is cleared each time, but bitmap and
        // back carry over.
        for (ImageFormat format : ImageFormat.values()) {
            listener.calls.clear();
            CameraPDF417 screen = start(false);
            scan(screen, 3);
            screen.onImageAvailable(frame(format));
            assertTrue(listener.calls.isEmpty());

            scan(screen, 1);
            screen.onImageAvailable(frame(format));
            listener.await(2);
            assertEquals(format.name(), "[start, finish side]", listener.calls.toString());
            assertFalse(listener.back);
            // 240 * 72 / 120 = 144, the card's proportion, is allowed to miss by 2, and (120, 72)
            // is its centre.
            assertEquals(240, listener.bitmap.getWidth());
            assertEquals(144, listener.bitmap.getHeight(), 2);
            assertTrue(format.name(), Color.red(listener.bitmap.getPixel(120, 72)) > 200);
        }
    }

    @Test
    public void backCancelsAndStopsTheCountdown() throws Exception {
        CameraPDF417 screen = start(false);
        // Back is pressed before any scan; the 20-second wait shows no dialog, so the countdown
        // ended with the screen.
        screen.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        wait(20);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void destroyedScreenStopsTheCountdown() throws Exception {
        // onDestroy alone, with no back press or scan, ends the countdown.
        start(false).onDestroy();

        wait(20);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
