/*
 * Runs a full-screen camera activity that scans a PDF417 barcode with a RecognizerView and reports
 * the decoded text to the card-cropping listener held by NorrilinAndroidMobileSDKController.
 * onCreate reads every setting from the intent extras, builds overlays (target quad, alignment
 * image, watermark, flashlight button) on top of the camera view, and starts a one-second
 * countdown that opens a retry/exit dialog when it reaches zero. Each recognition pass increments
 * scanCount; on the fifth pass the result string is delivered, and while scanCount is 4 the next
 * camera frame can be turned into JPEG bytes and handed to CroppingTaskPDF417. The static handler,
 * timeoutRunnable and instance are shared with DialogCancelListener, which closes the activity
 * from the dialog, so startTimeoutTimer must have run before any code removes the countdown.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskPDF417;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.geometry.Point;
import com.microblink.geometry.Quadrilateral;
import com.microblink.geometry.quadDrawers.QuadrilateralDrawer;
import com.microblink.hardware.SuccessCallback;
import com.microblink.image.Image;
import com.microblink.image.ImageListener;
import com.microblink.image.ImagePlane;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.barcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.NotSupportedReason;
import com.microblink.view.recognition.DetectionStatus;
import com.microblink.view.recognition.RecognitionType;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.RecognizerViewEventListener;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.QuadView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

//Camera Detection Interface for PDF417 Barcode
public class CameraPDF417 extends Activity implements ImageListener, CameraEventsListener, RecognizerViewEventListener, ScanResultListener {

    // Scan Count For Barcode Detection
    private int scanCount = 0;

    // Remaining Seconds before timeout
    static int remainingSeconds = 0;

    //Time out after 10 seconds
    static int timeoutSeconds = 10;

    // Has timer expired?
    private static boolean timerExpired = false;

    // Crop in progress
    public static boolean cropInProgress = false;

    // Timeout countdown task
    static Runnable timeoutRunnable;
    /**
     * Set in onCreate from the "WATERMARK" extra; when true the watermark label is added, and the
     * same flag decides whether the countdown shows the timeout dialog at zero or simply stops.
     */
    private static boolean showTimeoutDialog = true;
    /**
     * Read from the "FLASHLIGHT" extra; gates both building the button in onCreate and attaching
     * its click handler in onCameraPreviewStarted.
     */
    private static boolean flashlightEnabled = true;
    /**
     * Read from the "canCropBarcode" extra; when true, onImageAvailable sends one frame per scan
     * cycle to cropping and onScanningDone leaves the activity open after reporting the result;
     * when false, no frame is cropped and the activity finishes after reporting.
     */
    private static boolean canCropBarcode = false;
    /**
     * Assigned in startTimeoutTimer; onDestroy, onBackPressed, onScanningDone and
     * DialogCancelListener all call removeCallbacks on it, so they rely on that assignment having
     * happened.
     */
    static Handler handler;

    // Title Bar
    private static boolean showStatusBar = false;
    /**
     * Consulted only when showStatusBar is true; in fullscreen mode the title is removed
     * regardless.
     */
    private static boolean showActionBar = false;

    // Reference to this class to get access for methods
    private static CameraPDF417 instance;

    // Flash light off drawable
    private Drawable flashlightOffDrawable;

    // Flash light on drawable
    private Drawable flashlightOnDrawable;
    /**
     * Created only when the flashlight is requested and the device reports a camera flash;
     * otherwise it stays null.
     */
    private ImageButton flashlightButton;

    // Torch State
    private boolean torchOn;

    /**
     * Its lifecycle calls mirror the activity's: create in onCreate, then start, resume, pause,
     * stop and destroy in the matching callbacks.
     */
    private RecognizerView recognizerView;

    // replacement for default quad view
    private QuadView quadView;

    // Dialog string properties
    private static String [] dialogStrings;

    // Initialization of the activity
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This bundle supplies every setting of the screen: window mode, licence, recognizer
        // settings, overlay flags, cropping flag and dialog texts.
        Bundle extras = getIntent().getExtras();
        showStatusBar = extras.getBoolean("showStatusBar", false);
        showActionBar = extras.getBoolean("showActionBar", false);

        // With the status bar kept, the layout asks to hide navigation and the action bar follows
        // showActionBar; otherwise the window loses its title and goes fullscreen.
        if (showStatusBar) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            ActionBar bar = getActionBar();
            if (showActionBar){
                bar.show();
            }else{
                bar.hide();
            }
        } else {
            // requestWindowFeature only works before setContentView, which is why the window mode
            // is decided before the view is built further down.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        recognizerView = new RecognizerView(this);

        // set view settings
        if(extras != null) {
            // set the license key
            try {
                // On an invalid key a toast is shown and finish() is called; finish() only
                // schedules the close, so the rest of onCreate still runs afterwards.
                recognizerView.setLicenseKey(extras.getString("EXTRAS_LICENSE_KEY"), extras.getString("EXTRAS_LICENSEE"));
            } catch (InvalidLicenceKeyException ex) {
                ex.printStackTrace();
                Toast.makeText(this, "Invalid licence key", Toast.LENGTH_SHORT).show();
                // can't initialize view
                finish();
            }

            // fetch recognizer settings from Bundle
            Parcelable[] settingsArrayRaw = extras.getParcelableArray("EXTRAS_RECOGNIZER_SETTINGS_ARRAY");
            // Bundle returns a Parcelable[], which cannot be cast as a whole to
            // RecognizerSettings[], so each element is cast and copied into a new array of the
            // same length.
            RecognizerSettings[] settingsArray = new RecognizerSettings[settingsArrayRaw.length];
            for (int i = 0; i < settingsArrayRaw.length; ++i) {
                settingsArray[i] = (RecognizerSettings)settingsArrayRaw[i];
            }
            // set the recognizer setting array to RecognizerView
            recognizerView.setRecognitionSettings(settingsArray);
        }

        //Set Camera Listeners
        recognizerView.setScanResultListener(this);
        // Listeners are registered before create() so that results, camera events, view events and
        // raw frames all reach this activity once the camera runs.
        recognizerView.setCameraEventsListener(this);
        recognizerView.setRecognizerViewEventListener(this);
        recognizerView.setImageListener(this);

        // add the recognizerView to this activity.
        recognizerView.setAnimateRotation(true);
        recognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);
        // create() comes after licence, settings, listeners and aspect mode are applied, and
        // before the view becomes the content view.
        recognizerView.create();
        setContentView(recognizerView);

        // Display find Target Initially
        quadView = new QuadView(this, null, new QuadrilateralDrawer(this), 0.15, 0.15, recognizerView.getHostScreenOrientation());
        // The quad overlay sits above the camera; onNothingDetected, onDisplayPointsOfInterest and
        // onDisplayQuadrilateralObject update its target and status.
        recognizerView.addChildView(quadView, false);

        // add an 'Align Barcode' view
        RelativeLayout viewLayout = new RelativeLayout(getApplicationContext());
        // A full-size RelativeLayout collects the alignment image, watermark and flashlight
        // button, and is added on top of the camera view at the end of setup.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        viewLayout.setLayoutParams(relativeParams);

        //Add PDF417 Align Barcode Image
        Drawable barcodeAlignImage = Utils.getDrawablePDF417();

        // No alignment image is shown when Utils returns null; a non-null drawable is cast to
        // BitmapDrawable to reach its bitmap.
        if(barcodeAlignImage != null) {
            Bitmap bitmap = ((BitmapDrawable) barcodeAlignImage).getBitmap();

            // Add image to view
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(bitmap);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Aligned to both parent top and bottom, the image fills the vertical band between the
            // two 100 dp margins; for example with xdpi 320 each margin is 200 px.
            layoutParams.topMargin = dpToPx(100);
            layoutParams.bottomMargin = dpToPx(100);
            imageView.setLayoutParams(layoutParams);
            viewLayout.addView(imageView);
        }

        // Add Watermark if Configured
        showTimeoutDialog = extras.getBoolean("WATERMARK");
        if(showTimeoutDialog){
            // Text and all four margins come from the controller singleton, and the label is
            // anchored to the bottom right corner.
            TextView logoView = new TextView(recognizerView.getContext());

            logoView.setTextColor(Color.WHITE);

            logoView.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
            logoView.setLayoutParams(layoutParams);
            viewLayout.addView(logoView);
        }


        // Add Flashlight button if Configured
        flashlightEnabled = extras.getBoolean("FLASHLIGHT");
        PackageManager pm = getPackageManager();
        // The button is built only when both the extra and the flash hardware allow it; its click
        // handler is attached later, once the preview reports torch support.
        if (flashlightEnabled && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashlightOffDrawable = Utils.getDrawableFlashlightOff();
            flashlightOnDrawable = Utils.getDrawableFlashlightOn();

            flashlightButton = new ImageButton(recognizerView.getContext());
            flashlightButton.setImageDrawable(flashlightOffDrawable);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
            flashlightButton.setLayoutParams(layoutParams);
            flashlightButton.bringToFront();
            // Clearing the background leaves only the on/off icon visible over the camera.
            flashlightButton.setBackground(null);
            viewLayout.addView(flashlightButton);
        }

        // Read here, before the first scan pass, because both onScanningDone and onImageAvailable
        // branch on it.
        canCropBarcode = extras.getBoolean("canCropBarcode");
        // Add viewLayout view on top of Camera View
        recognizerView.addChildView(viewLayout, false);

        //Get Dialog Strings for timeout countdown
        String [] dialogTexts = extras.getStringArray("PDF417BARCODEDIALOG");
        //Grab reference to ourselves
        instance = this;

        // Must run before startTimeoutTimer, which parses the countdown length from
        // dialogStrings[2]; instance is assigned just above because the timeout dialog is built on
        // it.
        setDialogStrings(dialogTexts);

        // Also creates handler, so the countdown and the shared handler exist only once onCreate
        // gets this far.
        startTimeoutTimer();
    }


    // Set Dialog Strings
    private static void setDialogStrings(String[] extraProperties){
        // Expects exactly five strings: title, message, countdown seconds, retry label, exit
        // label; a null array or any other length falls back to all five defaults, with "10" as
        // the countdown.
        dialogStrings = new String[5];
        if(extraProperties == null || extraProperties.length != 5){
            dialogStrings[0] = "NorrilinMobileSDK";
            dialogStrings[1] = "Unable to scan the barcode?";
            dialogStrings[2] = "10";
            dialogStrings[3] = "Try Again";
            dialogStrings[4] = "Yes";
            return;
        } else {
            // The five caller strings are copied into the freshly allocated static array.
            for(int i=0; i<5; i++){
                dialogStrings[i] = extraProperties[i];
            }
        }
    }


    // Start activity
    @Override
    protected void onStart() {
        super.onStart();
        // Starts the camera that create() prepared in onCreate.
        recognizerView.start();
    }


    // Resume activity
    @Override
    protected void onResume() {
        super.onResume();
        // Resuming begins a fresh cycle: the crop flag is cleared and the pass counter restarts at
        // zero, so a returning user needs five new passes before a result is sent.
        cropInProgress = false;

        // Reset scan count
        scanCount = 0;

        recognizerView.resume();
    }


    // Pause activity
    @Override
    protected void onPause() {
        super.onPause();
        // Pause Camera
        recognizerView.pause();
    }


    // Stop activity
    @Override
    protected void onStop() {
        super.onStop();
        recognizerView.stop();
    }


    // Destroy activity
    @Override
    protected void onDestroy() {
        // The pending countdown is removed before the view is destroyed so the runnable cannot
        // fire afterwards against a destroyed recognizer view.
        handler.removeCallbacks(timeoutRunnable);
        recognizerView.destroy();
        super.onDestroy();
    }


    // Handle orientation changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration so the view can handle rotation itself, matching
        // setAnimateRotation(true) in onCreate.
        recognizerView.changeConfiguration(newConfig);

    }


    // Handle back button
    @Override
    public void onBackPressed() {
        // Leaving by back returns RESULT_CANCELED with no data and stops the countdown before
        // closing.
        setResult(Activity.RESULT_CANCELED, null);
        handler.removeCallbacks(timeoutRunnable);
        finish();
    }


    // Called when a recognition pass has finished
    @Override
    public void onScanningDone(BaseRecognitionResult[] baseRecognitionResults, RecognitionType recognitionType){

        // Increase scan count
        scanCount++;

        // Only the fifth pass delivers a result: passes 1 to 4 resume scanning, pass 5 stops the
        // countdown and sends the string data of the first result, cast to Pdf417ScanResult. If no
        // listener is registered, nothing is reported and the activity is not finished here.
        if (scanCount >= 5) {
            Pdf417ScanResult result = (Pdf417ScanResult) baseRecognitionResults[0];
            handler.removeCallbacks(timeoutRunnable);

            if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null){
                // Notify end point that we have completed
                NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish(result.getStringData());
                // With cropping enabled the activity stays open after reporting; otherwise it
                // closes at once.
                if(!canCropBarcode){
                    finish();
                }
            }
        } else{
            // Scanning is resumed after each of the first four passes so that another pass
            // follows.
            recognizerView.resumeScanning();
        }
    }


    // Camera preview started - setup flashlight
    @Override
    public void onCameraPreviewStarted() {

        // The click handler is attached only once the preview runs and the view reports torch
        // support.
        if (flashlightEnabled && recognizerView.isCameraTorchSupported()) {
            flashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests the opposite of the current torch state; torchOn flips only when
                    // the camera confirms success, so the icon never disagrees with a failed
                    // request.
                    recognizerView.setTorchState(!torchOn, new SuccessCallback() {
                        @Override
                        public void onOperationDone(final boolean success) {
                            // The result may arrive off the UI thread, so the state flip and icon
                            // change are posted to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        torchOn = !torchOn;
                                        if (torchOn) {
                                            flashlightButton.setImageDrawable(flashlightOnDrawable);
                                        } else {
                                            flashlightButton.setImageDrawable(flashlightOffDrawable);
                                        }
                                    }
                                }
                            });
                        }

                    });
                }
            });
        }

    }


    // Callback on starup errors
    @Override
    public void onStartupError(Throwable throwable) {

    }


    // Callback on not supported errors
    @Override
    public void onNotSupported(NotSupportedReason notSupportedReason) {
        // Unsupported devices are only logged; the activity stays open.
        Log.e("ERROR", "Not supported reason: " + notSupportedReason);
    }


    // Callback on auto focus failed
    @Override
    public void onAutofocusFailed() {
    }


    // Callback on auto focus started
    @Override
    public void onAutofocusStarted(Rect[] rects) {

    }


    // Callback on auto focus stopped
    @Override
    public void onAutofocusStopped(Rect[] rects) {

    }


    // Callback on detection status
    @Override
    public void onNothingDetected() {
        // With nothing found, the quad returns to its default target and shows a failed status.
        quadView.setDefaultTarget();
        quadView.publishDetectionStatus(DetectionStatus.FAIL);
    }


    // Callback to display points of interest
    @Override
    public void onDisplayPointsOfInterest(List<Point> list, DetectionStatus detectionStatus) {
        quadView.publishDetectionStatus(detectionStatus);
    }


    // Callback to display quadrilateral object
    @Override
    public void onDisplayQuadrilateralObject(Quadrilateral quad, DetectionStatus detectionStatus) {
        // A detected barcode outline moves the quad to that shape before its status is shown.
        quadView.setNewTarget(quad);
        quadView.publishDetectionStatus(detectionStatus);
    }


    // Convenience method to convert Device Independent Pixels to pixels
    public int dpToPx(int dp) {
        // Converts as dp times xdpi over 160, rounded; for example 100 dp at xdpi 480 gives 300
        // px.
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    // Start Timeout Timer
    private void startTimeoutTimer(){
        // The countdown length is parsed from dialogStrings[2] with Integer.valueOf, so a
        // non-numeric value throws NumberFormatException; the remaining count and expiry flag
        // restart with it.
        timeoutSeconds = Integer.valueOf(dialogStrings[2]);
        remainingSeconds = timeoutSeconds;
        timerExpired = false;
        // Each run decrements remainingSeconds; at zero it shows the dialog (when enabled) and
        // stops rescheduling, otherwise it posts itself again one second later. With 10 seconds,
        // the tenth run, about ten seconds after start, reaches zero.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {

                // Decrement remainder of seconds, when zero, timer has expired
                remainingSeconds--;

                // Show the timeout dialog once the countdown reaches zero
                if (remainingSeconds == 0 ) {
                    //display Alert dialog
                    if (showTimeoutDialog) {
                        // Recognition is paused while the dialog is visible so no result arrives
                        // behind it.
                        recognizerView.pauseScanning();

                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);

                        // The exit button, labelled dialogStrings[4], closes the activity through
                        // DialogCancelListener, which returns RESULT_CANCELED and reports "NA" to
                        // the listener.
                        DialogCancelListener cancelListener = new DialogCancelListener();
                        cancelListener.activity = instance;
                        builder.setNegativeButton(dialogStrings[4], cancelListener);
                        builder.setPositiveButton(dialogStrings[3], new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Retry restores the full count and reposts the runnable, so the
                                // dialog returns after another timeoutSeconds seconds if no
                                // barcode is read; scanning resumes once the dialog is dismissed.
                                remainingSeconds = timeoutSeconds;
                                handler.postDelayed(timeoutRunnable, 1000);
                                dialog.dismiss();
                                recognizerView.resumeScanning();
                            }
                        });

                        // Title and message come from indexes 0 and 1 of the dialog strings.
                        builder.setMessage(dialogStrings[1]);
                        builder.setTitle(dialogStrings[0]);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                } else {
                    // schedule recursive call
                    handler.postDelayed(this, 1000);
                }

            }
        };


        // Initial post for the time out
        handler = new Handler();
        // The first tick runs one second after onCreate, on the thread that created the Handler.
        handler.postDelayed(timeoutRunnable, 1000);
    }

    // Callback for when image is available
    @Override
    public void onImageAvailable(Image img) {

        // If we have reached number of acceptable scans, crop them
        if(scanCount == 4 && !cropInProgress && canCropBarcode){

            // Set to true to signal that cropping in progress
            cropInProgress = true;

            // Reached only while scanCount is 4, cropping is enabled and no crop has started;
            // cropInProgress is set first so only one frame per cycle is cropped until onResume
            // clears it. Each case encodes the frame as JPEG and passes the bytes and the
            // controller's width to CroppingTaskPDF417; other formats leave the flag set without
            // cropping.
            switch (img.getImageFormat()) {

                // grayscale image, each byte is one pixel
                case ALPHA_8:

                    // Because image is grayscale, we have to "expand" it to 32bit ARGB8888 bitmap
                    final Bitmap grayBitmap = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
                    // The first plane holds one gray byte per pixel; expandGrayBuffer widens each
                    // to four bytes to match the ARGB_8888 bitmap size.
                    ImagePlane plane = img.getImagePlanes()[0];
                    grayBitmap.copyPixelsFromBuffer(expandGrayBuffer(plane.getBuffer(), img.getWidth(), img.getHeight(), plane.getRowStride()));

                    // compress the bitmap as a jpeg
                    ByteArrayOutputStream baos = null;
                    try
                    {
                        baos = new ByteArrayOutputStream();
                        // Quality 100 keeps the maximum JPEG quality for the cropping step.
                        grayBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        CroppingTaskPDF417 cropping = new CroppingTaskPDF417(this, baos.toByteArray(),NorrilinAndroidMobileSDKController.getInstance().getWidth());
                        cropping.execute();
                    }
                    catch (Exception e)
                    {
                        Log.e("Saving ALPHA image: {}",e.toString());
                    }
                    finally
                    {
                        try
                        {
                            if (baos != null)
                            {
                                baos.close();
                            }
                        }
                        catch (IOException ioe)
                        {
                            Log.e("Saving ALPHA image: {}",ioe.toString());
                        }
                    }

                    break;

                // Image is also a bitmap (alpha is ignored) 4 bytes per pixel
                case BGRA_8888:

                    final Bitmap rgbBitmap = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
                    ImagePlane bgraPlane = img.getImagePlanes()[0];
                    // ARGB_8888 bitmaps store bytes in R, G, B, A order, so the BGRA plane is
                    // reordered by convertBgraBuffer before copying.
                    rgbBitmap.copyPixelsFromBuffer(convertBgraBuffer(bgraPlane.getBuffer(), img.getWidth(), img.getHeight(), bgraPlane.getRowStride(), bgraPlane.getPixelStride()));

                    // compress the bitmap as a jpeg
                    ByteArrayOutputStream bgraBaos = null;
                    try
                    {
                        bgraBaos = new ByteArrayOutputStream();
                        rgbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bgraBaos);
                        CroppingTaskPDF417 cropping = new CroppingTaskPDF417(this, bgraBaos.toByteArray(),NorrilinAndroidMobileSDKController.getInstance().getWidth());
                        cropping.execute();
                    }
                    catch (Exception e)
                    {
                        Log.e("Saving BGRA image: {}",e.toString());
                    }
                    finally
                    {
                        try
                        {
                            if (bgraBaos != null)
                            {
                                bgraBaos.close();
                            }
                        }
                        catch (IOException ioe)
                        {
                            Log.e("Saving BGRA image: {}",ioe.toString());
                        }
                    }

                    break;

                // image in YUV-NV21 format (also known as YCbCr 4:2:0)
                case YUV_NV21:

                    // NV21 holds width times height luma bytes plus half as many interleaved
                    // chroma bytes, hence the 3/2 factor; a 640 by 480 frame needs 460800 bytes.
                    byte[] yuvBytes = new byte[img.getWidth() * img.getHeight() * 3 / 2];
                    img.getImagePlanes()[0].getBuffer().get(yuvBytes);
                    int yuvStride =  img.getImagePlanes()[0].getRowStride();
                    // The same row stride is given for the luma and chroma planes.
                    YuvImage yuvimg = new YuvImage(yuvBytes, ImageFormat.NV21, img.getWidth(), img.getHeight(), new int[] { yuvStride, yuvStride });

                    // compress the region of interest to jpeg
                    ByteArrayOutputStream outBytes = null;
                    try
                    {

                        outBytes = new ByteArrayOutputStream();
                        // Only the image's region of interest is encoded here, whereas the other
                        // two cases encode the whole frame.
                        yuvimg.compressToJpeg(img.getROI(), 100, outBytes);
                        CroppingTaskPDF417 cropping = new CroppingTaskPDF417(this, outBytes.toByteArray(),NorrilinAndroidMobileSDKController.getInstance().getWidth());
                        cropping.execute();
                    }
                    catch (Exception e)
                    {
                        Log.e("Saving YUV image: {}",e.toString());
                    }
                    finally
                    {
                        try
                        {
                            if (outBytes != null)
                            {
                                outBytes.close();
                            }
                        }
                        catch (IOException ioe)
                        {
                            Log.e("Saving YUV image: {}",ioe.toString());
                        }
                    }

                    break;

                default:
                    // Formats other than the three above produce no JPEG and start no cropping.
                    break;
            }
        }
    }


    public int describeContents() {
        // Returns 0, the value for contents without file descriptors.
        return 0;
    }


    // Write to parcel
    public void writeToParcel(Parcel dest, int flags) {
    }


    // Convert bgra buffer to rgba
    private ByteBuffer convertBgraBuffer(ByteBuffer originalBuffer, int width, int height, int rowStride, int pixelStride) {
        byte blue, green, red, alpha;
        // The output is tightly packed at four bytes per pixel, whatever padding the source rows
        // carry.
        ByteBuffer buff = ByteBuffer.allocate(width * height * 4);

        originalBuffer.rewind();
        for(int row = 0; row < height; row++) {
            // Each row starts at row times rowStride, which skips row padding; for width 3 and
            // rowStride 16, rows begin at bytes 0, 16 and 32 and the last 4 bytes of each row are
            // skipped.
            int rowPos = row * rowStride;
            originalBuffer.position(rowPos);
            for(int column = 0; column < width; column++) {
                blue = originalBuffer.get();
                green = originalBuffer.get();
                red = originalBuffer.get();
                alpha = originalBuffer.get();
                buff.put(red);
                buff.put(green);
                buff.put(blue);
                buff.put(alpha);
                if(pixelStride > 1) {
                    // After reading four bytes the position moves on by pixelStride minus 4, so a
                    // pixelStride of 4 leaves it unchanged and 8 skips four extra bytes per pixel.
                    originalBuffer.position(originalBuffer.position() - 4 + pixelStride);
                }
            }
        }
        // Rewinding is needed because copyPixelsFromBuffer reads from the buffer's current
        // position.
        buff.rewind();
        return buff;
    }

    // Expand grey buffer size to width*height*4
    private ByteBuffer expandGrayBuffer(ByteBuffer originalBuffer, int width, int height, int rowStride) {
        byte gray;
        // Each source pixel becomes four bytes, so the result matches the ARGB_8888 bitmap size.
        ByteBuffer buff = ByteBuffer.allocate(width * height * 4);

        originalBuffer.rewind();
        for(int row = 0; row < height; row++) {
            // Row padding is skipped the same way as in convertBgraBuffer; for width 1000 and
            // rowStride 1024, 24 bytes per row are ignored.
            int rowPos = row * rowStride;
            originalBuffer.position(rowPos);
            for(int column = 0; column < width; column++) {
                gray = originalBuffer.get();
                // The gray byte is written as red, green, blue and alpha, giving equal color
                // channels and an alpha equal to the gray value.
                buff.put(gray);
                buff.put(gray);
                buff.put(gray);
                buff.put(gray);
            }
        }
        // The buffer is rewound so the bitmap copy starts at the first pixel.
        buff.rewind();
        return buff;
    }
}
