// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view.recognition;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import com.microblink.hardware.SuccessCallback;
import com.microblink.image.ImageListener;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;

/**
 * The scanning view: it holds the views the screen lays over the camera, the recognizer's settings
 * and listeners, and follows the screen's life cycle. There is no camera or recognition engine
 * behind it: the preview counts as started once the view is resumed, and no frame is scanned.
 * Its licence check always refuses.
 */
public class RecognizerView extends FrameLayout {

    private RecognizerSettings[] recognitionSettings;
    private ScanResultListener scanResultListener;
    private CameraEventsListener cameraEventsListener;
    private RecognizerViewEventListener recognizerViewEventListener;
    private ImageListener imageListener;
    private boolean animateRotation;
    private CameraAspectMode aspectMode = CameraAspectMode.ASPECT_FIT;
    private boolean created;
    private boolean started;
    private boolean resumed;
    private boolean scanningPaused;
    private boolean torchOn;

    public RecognizerView(Context context) {
        super(context);
    }

    /**
     * The licence server of the recognizer cannot be reached from here, so no key is accepted.
     */
    public void setLicenseKey(String licenseKey, String licensee) throws InvalidLicenceKeyException {
        throw new InvalidLicenceKeyException("The licence key could not be verified.");
    }

    public void setRecognitionSettings(RecognizerSettings[] settings) {
        this.recognitionSettings = settings;
    }

    public void setScanResultListener(ScanResultListener listener) {
        this.scanResultListener = listener;
    }

    public void setCameraEventsListener(CameraEventsListener listener) {
        this.cameraEventsListener = listener;
    }

    public void setRecognizerViewEventListener(RecognizerViewEventListener listener) {
        this.recognizerViewEventListener = listener;
    }

    public void setImageListener(ImageListener listener) {
        this.imageListener = listener;
    }

    public void setAnimateRotation(boolean animateRotation) {
        this.animateRotation = animateRotation;
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
        this.aspectMode = aspectMode;
    }

    public int getHostScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * The rotatable flag is ignored in this stub, which adds every child plainly; in the SDK a
     * rotatable child is turned to follow the device's orientation.
     */
    public void addChildView(View view, boolean rotatable) {
        addView(view);
    }

    public void create() {
        created = true;
    }

    public void start() {
        if (!created)
            throw new IllegalStateException("create() must be called before start()");
        started = true;
    }

    public void resume() {
        if (!started)
            throw new IllegalStateException("start() must be called before resume()");
        resumed = true;
        if (cameraEventsListener != null)
            cameraEventsListener.onCameraPreviewStarted();
    }

    public void pause() {
        resumed = false;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        created = false;
        removeAllViews();
    }

    public void changeConfiguration(Configuration newConfig) {
        requestLayout();
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    public void resumeScanning() {
        scanningPaused = false;
    }

    public boolean isCameraTorchSupported() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Reports through the callback whether the torch could be switched.
     */
    public void setTorchState(boolean on, SuccessCallback callback) {
        boolean supported = isCameraTorchSupported();
        if (supported)
            torchOn = on;
        callback.onOperationDone(supported);
    }
}
