/*
 * Shared state and UI-thread callbacks for the cropping tasks, which run as AsyncTasks taking
 * String parameters. Subclasses set the protected fields in their constructors and write
 * croppedBitmap in the background. They call notifyCroppingStart before the work and
 * notifyCroppingFinish after it, and the AppContext processing flag stays true between those two
 * calls.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.TaskState;

public abstract class CroppingTaskBase extends AsyncTask<String, Void, Void>
{
    private static final String TAG = CroppingTaskBase.class.getName();

    protected Activity activity;
    protected Camera camera;
    protected int resizeWidth;
    /**
     * Result slot written on the worker thread and read in onPostExecute; it stays null when
     * cropping fails.
     */
    protected Bitmap croppedBitmap = null;
    protected byte[] photo;
    protected int cardType;
    protected boolean backSide;

    /**
     * Posts to the UI thread, which marks cropping FINISHED, closes the activity, reports the
     * bitmap (possibly null) to the listener, and then clears the processing flag. A cardType of 0
     * uses the overload that also receives scanBackSide; any other value uses the bitmap-only
     * overload.
     */
    protected static void notifyCroppingFinish(final Activity norrilinActivity, final Bitmap bitmap, final Boolean scanBackSide, final int cardType)
    {
        norrilinActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AppContext.getInstance().setCroppingState(TaskState.FINISHED);
                norrilinActivity.finish();
                if(NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {


                    if(cardType == 0) {
                        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardCroppingFinish(bitmap, scanBackSide);
                    }
                    else {
                        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardCroppingFinish(bitmap);
                    }
                }
                AppContext.getInstance().setProcessing(false);
            }
        });
    }

    protected static void notifyCroppingStart(final Activity activity)
    {
        // Set on the calling thread before the post, so the flag is already true when the
        // listener's start callback runs.
        AppContext.getInstance().setProcessing(true);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
                    NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardCroppingStart(activity);
                }
            }
        });
    }

}
