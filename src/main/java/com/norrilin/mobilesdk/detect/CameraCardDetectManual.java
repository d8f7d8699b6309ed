/*
 * Runs the capture screen in MANUAL mode; its lifecycle overrides only delegate to the base class,
 * and detection callbacks are ignored.
 */
package com.norrilin.mobilesdk.detect;

import android.hardware.Camera;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskManual;

import cvlib.zcard.ZPassport;

public class CameraCardDetectManual extends CameraCardDetectActivityBase {
    
    @SuppressWarnings("unused")
    private static final String TAG = CameraCardDetectManual.class.getName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, CameraCardDetectActivityBase.Mode.MANUAL);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void processDetected(int[] croppedImage, ZPassport passport){}
    
    /**
     * Manual capture acts only on taken pictures.
     */
    @Override
    public void processPictureTaken(Camera mCamera, byte[] photo) {
        // Hands the camera and raw photo bytes to the task, with only the controller's width, plus
        // the cardType and isBackSide values parsed from the Intent in onCreate.
        new CroppingTaskManual(this, mCamera, photo, NorrilinAndroidMobileSDKController.getInstance().getWidth(), cardType, isBackSide).execute();
    }
}
