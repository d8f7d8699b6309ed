/*
 * Runs the capture screen in AUTOMATIC mode; taken pictures are ignored, and each detection result
 * starts a CroppingTaskAuto.
 */
package com.norrilin.mobilesdk.detect;

import android.hardware.Camera;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskAuto;

import cvlib.zcard.ZPassport;

public class CameraCardDetectAuto extends CameraCardDetectActivityBase {
	@SuppressWarnings("unused")
	private static final String TAG = CameraCardDetectAuto.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Mode.AUTOMATIC);
		// All of the work is done in the superclass
	}
	
	@Override
	public void processPictureTaken(Camera mCamera, byte[] photo) {}

	@Override
	public void processDetected(int[] croppedImage, ZPassport passport) {
		// Sizes come from the controller singleton rather than the Intent extras the base class
		// read; cardType is the value parsed in onCreate.
		new CroppingTaskAuto(this, passport, croppedImage, NorrilinAndroidMobileSDKController.getInstance().getWidth(), NorrilinAndroidMobileSDKController.getInstance().getHeight(), cardType).execute();
    }
}
