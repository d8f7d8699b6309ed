/*
 * Runs a tap-to-capture preview. A click, accepted once per surface creation, starts autofocus.
 * onAutoFocus then takes a picture whose JPEG bytes go to the PictureTakenListener.
 * doSurfaceChanged works in two passes. The first picks sizes and resizes the view, returning
 * early if the size changed. The following surfaceChanged applies the parameters and starts the
 * preview.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.android.zcardcapture.ViewBracketsView;

import java.util.List;

@SuppressLint("ViewConstructor")
@SuppressWarnings("deprecation")
public class CameraPreviewManual extends CameraPreviewBase implements Camera.PictureCallback
{
    private static final String MANUAL_LOG_TAG = CameraPreviewManual.class.getName();

    public CameraPreviewManual(Activity activity, int cameraId, ViewBracketsView viewBracketsView, LayoutMode mode, Intent intent, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
    {
        // The intent must carry extras; a missing cardType reads as 0.
        super(activity, mode, cameraId, intent.getExtras().getInt("cardType"), resizeWidth, resizeHeight, pictureTakenListener);
        this.manualMode = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        super.surfaceCreated(holder);

        // The listener disables clicks and removes itself before focusing, so a second tap cannot
        // start another capture; a new surface installs it again.
        this.setOnClickListener(new OnClickListener() {

            public void onClick(View v)
            {
                CameraPreviewManual.this.setClickable(false);
                CameraPreviewManual.this.setOnClickListener(null);

                if (camera != null)
                {
                    startAutoFocus();
                }
            }
        });
    }

    @Override
    protected void doSurfaceChanged(int width, int height)
    {
        // The preview is stopped on every call, including a first pass that only resizes the view.
        camera.stopPreview();
        Camera.Parameters cameraParams = camera.getParameters();
        boolean portrait = isPortrait();

        if (!layoutApplied)
        {
            Camera.Size previewSize = choosePreviewSize(portrait, width, height);
            Camera.Size pictureSize = this.choosePictureSize(previewSize);

            this.previewSize = previewSize;
            this.pictureSize = pictureSize;

            // If the view size changed, a direct call returns here and waits for the
            // surfaceChanged caused by the new layout, which then skips this block. A retry with
            // resizeDepth 2 or more applies the parameters at once.
            layoutApplied = adjustSurfaceLayoutSize(previewSize, portrait, width, height);

            if (layoutApplied && resizeDepth <= 1) return;
        }

        this.applyCameraParameters(cameraParams, portrait);

        // Cleared so the next surface change chooses sizes and lays out again.
        layoutApplied = false;

        try {
            camera.startPreview();
        } catch (Exception e) {
            Log.w(MANUAL_LOG_TAG, "Failed to start preview: " + e.getMessage());
            // The failing size is removed and surfaceChanged re-enters at depth 2. That pass picks
            // the next closest size and starts without waiting for layout. An empty list ends with
            // a toast.
            previewSizes.remove(previewSize);
            previewSize = null;
            if(previewSizes.size() > 0) {
                surfaceChanged(null, 0, width, height);
            } else {
                Toast.makeText(activity, "Can't start preview", Toast.LENGTH_LONG).show();
                Log.w(MANUAL_LOG_TAG, "Gave up starting preview");
            }
        }

        if (null != readyCallback) {
            readyCallback.onPreviewReady();
        }
    }

    /**
     * JPEG callback from takePicture; the camera and bytes are passed on unchanged.
     */
    public void onPictureTaken(byte[] photo, Camera camera)
    {
        this.pictureListener.processPictureTaken(this.camera, photo);
    }


    private void startAutoFocus()
    {
        // If setting auto mode throws, autoFocus is still attempted in the catch.
        try {
            ((CameraCardDetectActivityBase)activity).setHoldSteadyTextVisibility(View.VISIBLE);

            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }

            camera.autoFocus(this);
        } catch(RuntimeException e) {
            camera.autoFocus(this);
        }
    }

    // Callback from camera.autoFocus (Must be public)
    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        // Take the picture once focusing has finished, whether it succeeded or not.
        try
        {
            this.camera.takePicture(null, null, null, this);
        } catch (Exception e) {
        }
    }
}
