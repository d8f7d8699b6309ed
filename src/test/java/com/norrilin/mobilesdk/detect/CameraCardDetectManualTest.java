package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCardDetectManualTest {

    static class Listener implements CardCroppingListener {
        boolean started;
        boolean finished;
        Bitmap bitmap;
        Boolean back;
        public void onCardCroppingStart(Activity activity) { started = true; }
        public void onCardCroppingFinish(Bitmap b) { bitmap = b; finished = true; }
        public void onCardCroppingFinish(Bitmap b, boolean isBack) { bitmap = b; back = isBack; finished = true; }
        public void onPDF417Finish(String pdf417) { }
    }

    @Test
    public void explore() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();
        NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(app);
        controller.setCardCroppingListener(listener);
        controller.setWidth(504);
        Intent intent = new Intent(app, CameraCardDetectManual.class);
        intent.putExtra("cardType", 0);
        intent.putExtra("isBarcodeSide", false);
        intent.putExtra("width", 0);
        intent.putExtra("height", 0);
        intent.putExtra("showWatermark", true);
        intent.putExtra("FLASHLIGHT", false);
        intent.putExtra("showStatusBar", false);
        intent.putExtra("showActionBar", false);
        CameraCardDetectManual screen = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup().get();
        RelativeLayout layout = (RelativeLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) System.out.println("child " + layout.getChildAt(i));
        CameraPreviewManual preview = (CameraPreviewManual) layout.getChildAt(0);
        preview.surfaceCreated(preview.getHolder());
        Camera camera = AppContext.getInstance().getCamera();
        System.out.println("sizes " + camera.getParameters().getSupportedPreviewSizes() + " focus " + camera.getParameters().getSupportedFocusModes());
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1920);
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1920);
        ShadowCamera shadowCamera = shadowOf(camera);
        System.out.println("previewing " + shadowCamera.isPreviewing());
        preview.performClick();
        System.out.println("af " + shadowCamera.hasRequestedAutoFocus());
        shadowCamera.invokeAutoFocusCallback(true, camera);

        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(20, 20, 30));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 220, 200));
        canvas.drawRect(80, 75, 320, 225, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        preview.onPictureTaken(jpeg.toByteArray(), camera);
        long end = System.currentTimeMillis() + 10000;
        while (!listener.finished && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("started " + listener.started + " finished " + listener.finished + " back " + listener.back + " bmp " + listener.bitmap + " finishing " + screen.isFinishing());
        if (listener.bitmap != null) System.out.println(listener.bitmap.getWidth() + "x" + listener.bitmap.getHeight() + " px " + Integer.toHexString(listener.bitmap.getPixel(250, 150)));
    }
}
