/*
 * Receives capture results: picture bytes from the manual preview, cropped pixels and detector
 * from the automatic one.
 */
package com.norrilin.mobilesdk.detect;

import android.hardware.Camera;

import cvlib.zcard.ZPassport;

public interface PictureTakenListener
{
    void processPictureTaken(Camera camera, byte[] picture);

    void processDetected(int[] pixels, ZPassport passport);
}
