/*
 * Turns an already cropped ARGB pixel array into a Bitmap on a background thread, optionally
 * scales it to a requested width, and hands the result to the shared cropping listener.
 * onPreExecute sets the processing flag and announces the start, doInBackground builds
 * croppedBitmap, and onPostExecute passes that field to notifyCroppingFinish with the back-side
 * flag reported as false.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.norrilin.mobilesdk.util.Utils;

import cvlib.zcard.ZPassport;

import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskAuto extends CroppingTaskBase
{
    private static final String TAG = CroppingTaskAuto.class.getName();
    /**
     * Packed ARGB pixels, one int per pixel, read row by row with a row stride equal to the value
     * returned by zPassport.i().
     */
    private int[] croppedPixels;
    private ZPassport zPassport;
    private int resizeHeight;

    public CroppingTaskAuto(Activity cssnActivity, ZPassport zPassport, int[] croppedImage, int resizeWidth, int resizeHeight, int cardType)
    {
        this.activity = cssnActivity;
        this.zPassport = zPassport;
        this.croppedPixels = croppedImage;
        this.resizeWidth = resizeWidth;
        this.resizeHeight = resizeHeight;
        this.cardType = cardType;
    }


    protected void onPreExecute()
    {
        notifyCroppingStart(activity);
    }

    @Override
    protected Void doInBackground(String... params)
    {
        processCapturedImage(croppedPixels, resizeWidth, resizeHeight);
        return null;
    }

    @Override
    protected void onPostExecute( Void result )
    {
        super.onPostExecute(result);

        notifyCroppingFinish( activity,croppedBitmap, false, cardType );
        // Drops this task's reference after the bitmap has been passed to the UI-thread callback.
        croppedBitmap = null;
    }

    private void processCapturedImage(int[] croppedImage, int resizeWidth, int resizeHeight)
    {
        FileOutputStream fos = null;

        Utils.appendLog("Cropping TaskAuto", "processCapturedImage(int[] " + croppedImage + ", int " + resizeWidth + ")");
        try
        {
            int width = zPassport.i();
            int height = zPassport.j();

            Utils.appendLog("Cropping TaskAuto", "processCapturedImage width " + width);

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // croppedImage must hold at least i() * j() ints; setPixels throws otherwise, and the
            // catch below leaves croppedBitmap unset.
            bitmap.setPixels(croppedImage, 0, width, 0, 0, width, height);


            if (resizeWidth != 0)
            {
                // Keeps the aspect ratio: a 1200x800 image with resizeWidth 600 gives 600 /
                // (1200/800) = 600 / 1.5 = 400. A resizeWidth of 0 skips scaling and keeps the
                // native size.
                height = (int)(resizeWidth / ((float)width / (float)height));
                bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, height, true);
            }
            croppedBitmap = bitmap;

            Utils.appendLog("Cropping TaskAuto", "croppedCard ");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
