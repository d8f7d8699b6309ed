/*
 * Crops a card from a camera JPEG the same way as the manual task, but with no camera to stop and
 * no card type to report. The bytes are saved to a private temp file, decoded back into pixels,
 * run through the zcardany detector, cropped, and optionally scaled to a requested width.
 * onPostExecute always passes card type 0, so the listener receives the two-argument callback with
 * backSide. This class never assigns backSide, so it stays false.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cvlib.zcard.zcardany;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskPDF417 extends CroppingTaskBase
{
    private static final String TAG = CroppingTaskPDF417.class.getName();

    /**
     * cardType and backSide are not set here, and the result is reported through the card-type-0
     * path regardless.
     */
    public CroppingTaskPDF417(Activity norrilinActivity, byte[] photo, int resizeWidth)
    {
        this.activity = norrilinActivity;
        this.photo = photo;
        this.resizeWidth = resizeWidth;
    }

    protected void onPreExecute()
    {
        notifyCroppingStart(activity);
    }

    @Override
    protected Void doInBackground(String... params)
    {
        boolean success = savePhoto(photo);
        // Drops the task's reference to the JPEG bytes once they are on disk; cropPhoto reads only
        // the file.
        photo = null;
        if (!success)
        {
            // After a failed save, no cropping runs and the listener gets a null bitmap.
            if (croppedBitmap != null)
            {
                croppedBitmap.recycle();
            }
            croppedBitmap = null;
            return null;
        }
        cropPhoto(resizeWidth);
        return null;
    }

    @Override
    protected void onPostExecute( Void result )
    {
        super.onPostExecute(result);

        notifyCroppingFinish( activity,croppedBitmap, backSide, 0 );
        croppedBitmap = null;
    }

    protected boolean savePhoto(byte[] jpeg)
    {
        boolean retVal = false;
        File path = activity.getDir("CSSNMobileSDK", Context.MODE_PRIVATE);
        // Same directory and file name as in CroppingTaskManual and in cropPhoto below, which
        // reads this file and then deletes it.
        File photo = new File(path, "cssnTempPhoto.jpg");

        if (photo.exists())
        {
            photo.delete();
        }

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(photo);
            fos.write(jpeg);
            // Set only after the whole array is written; an IOException from opening or writing
            // leaves it false.
            retVal = true;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Exception while saving the photo ..", e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                    fos.flush();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    private void cropPhoto(int resizeWidth)
    {

        // croppedBitmap is reset before the attempt, so a failure before a bitmap is built ends
        // with a null result.
        System.gc();
        croppedBitmap = null;

        FileInputStream fis = null;
        zcardany zcard = null;
        try
        {
            zcard = new zcardany();
            zcard.create();
            int rsWidth = 1008;
            int rsHeight = 637;
            File path = activity.getDir("CSSNMobileSDK", Context.MODE_PRIVATE);
            File imageFile = new File(path, "cssnTempPhoto.jpg");

            try
            {
                fis = new FileInputStream(imageFile);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

            Bitmap bm = BitmapFactory.decodeStream(fis);
            int w = bm.getWidth();
            int h = bm.getHeight();
            // One int per pixel in row order; a 3000x2000 photo needs 6,000,000 ints, about 24 MB,
            // alongside the decoded bitmap.
            int[] pixels = new int[w * h];

            int[] cropped = null;
            if (pixels != null)
            {
                bm.getPixels(pixels, 0, w, 0, 0, w, h);
                int val = zcard.detectBuffer(pixels, w, h);

                // A detector result of 1 is the only value that leads to cropping.
                if (val == 1)
                {
                    // rsHeight still holds its initial 637 here; resizeWidth only affects the
                    // scaling step below.
                    cropped = zcard.crop(rsHeight);

                    int mPhotoWidth = zcard.getCropWidth();
                    int mPhotoHeight = zcard.getCropHeight();
                    if (cropped != null && mPhotoWidth != 0 && mPhotoHeight != 0)
                    {
                        croppedBitmap = Bitmap.createBitmap(mPhotoWidth, mPhotoHeight, Bitmap.Config.ARGB_8888);
                        croppedBitmap.setPixels(cropped, 0, mPhotoWidth, 0, 0, mPhotoWidth, mPhotoHeight);
                    }

                    if (resizeWidth != 0)
                    {
                        rsWidth = resizeWidth;
                        // Height follows the crop's aspect ratio: an 800x500 crop with resizeWidth
                        // 400 gives 400 / 1.6 = 250, and the int cast drops any fraction.
                        rsHeight = (int)(rsWidth / ((float)mPhotoWidth / (float)mPhotoHeight));
                        croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, rsWidth, rsHeight, false);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        finally
        {
            // Cleanup runs on success and failure alike: the temp photo is deleted, the input
            // stream closed, and the native detector released.
            try
            {
                File path = activity.getDir("CSSNMobileSDK", Context.MODE_PRIVATE);
                File imageFile = new File(path, "cssnTempPhoto.jpg");
                imageFile.delete();
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            zcard.release();
            zcard = null;
        }
    }
}
