/*
 * Crops a card out of a raw camera JPEG. The bytes are written to a private temp file, then read
 * back, decoded, and passed to the zcardany detector, which returns the card pixels when it finds
 * a card. The camera preview stops before work starts. The resulting bitmap, optionally rescaled
 * to a requested width, goes to the listener along with the back-side flag and card type.
 * savePhoto must succeed before cropPhoto runs, because cropPhoto reads only the file and never
 * the byte array.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;

import cvlib.zcard.zcardany;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskManual extends CroppingTaskBase
{
    private static final String TAG = CroppingTaskManual.class.getName();


    public CroppingTaskManual(Activity norrilinActivity, Camera mCamera, byte[] photo, int resizeWidth, int cardType, boolean isBackSide)
    {
        this.activity = norrilinActivity;
        this.camera = mCamera;
        this.photo = photo;
        this.resizeWidth = resizeWidth;
        this.cardType = cardType;
        this.backSide = isBackSide;
    }

    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so the preview is halted before the photo
        // is processed.
        camera.stopPreview();
        notifyCroppingStart(activity);
    }

    @Override
    protected Void doInBackground(String... params)
    {
        boolean success = savePhoto(photo);
        // Drops this task's reference to the JPEG bytes before the decode allocates full-size
        // pixel buffers.
        photo = null;
        if (!success)
        {
            // A failed save skips cropping, so onPostExecute reports a null bitmap.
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

        notifyCroppingFinish( activity,croppedBitmap, backSide, cardType );
        croppedBitmap = null;
    }

    protected boolean savePhoto(byte[] jpeg)
    {
        boolean retVal = false;
        // The directory and file name match the ones cropPhoto reads and deletes;
        // CroppingTaskPDF417 uses the same file.
        File path = activity.getDir("CSSNMobileSDK", Context.MODE_PRIVATE);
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
            // True only when the whole array was written without an IOException; a failed open or
            // write leaves it false.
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

        // The steps below hold both a decoded bitmap and an int copy of it at the same time. A
        // 4000x3000 photo gives a 12,000,000-int array, about 48 MB, on top of the bitmap itself.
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
            int[] pixels = new int[w * h];

            int[] cropped = null;
            if (pixels != null)
            {
                bm.getPixels(pixels, 0, w, 0, 0, w, h);
                int val = zcard.detectBuffer(pixels, w, h);

                // Only a detector result of 1 leads to cropping; any other value leaves
                // croppedBitmap null.
                if (val == 1)
                {
                    // rsHeight is still 637 here, so crop always receives that value; resizeWidth
                    // affects only the later scaling.
                    cropped = zcard.crop(rsHeight);

                    int mPhotoWidth = zcard.getCropWidth();
                    int mPhotoHeight = zcard.getCropHeight();
                    // A null pixel array or a zero crop dimension means no bitmap is built.
                    if (cropped != null && mPhotoWidth != 0 && mPhotoHeight != 0)
                    {
                        croppedBitmap = Bitmap.createBitmap(mPhotoWidth, mPhotoHeight, Bitmap.Config.ARGB_8888);
                        croppedBitmap.setPixels(cropped, 0, mPhotoWidth, 0, 0, mPhotoWidth, mPhotoHeight);
                    }

                    if (resizeWidth != 0)
                    {
                        rsWidth = resizeWidth;
                        // Keeps the crop's aspect ratio: a 1000x640 crop with resizeWidth 500
                        // gives 500 / (1000/640) = 500 / 1.5625 = 320. This scaling uses no
                        // filtering.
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
            try
            {
                // Runs on both the success and error paths, so the temp photo is deleted, the
                // stream closed, and the native detector released either way.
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
