package com.norrilin.mobilesdk.detect.PDF417;

import android.app.Activity;
import android.content.DialogInterface;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

// Defines how we treat a cancellation from the dialog (exit)
class DialogCancelListener implements DialogInterface.OnClickListener {

    // Properties
    CameraPDF417 activity;

    // onClick listener to return canceled
    public void onClick(DialogInterface dialog, int which) {

        if(dialog != null) {
            dialog.dismiss();
        }

        // activity is assigned by the timeout dialog that creates this listener. The result is set
        // before finish() so the caller receives RESULT_CANCELED.
        activity.setResult(Activity.RESULT_CANCELED);
        // Stops the countdown so the timeout dialog cannot fire after the exit.
        CameraPDF417.handler.removeCallbacks(CameraPDF417.timeoutRunnable);
        // finish() only schedules the close, so the listener below is still notified with "NA".
        activity.finish();

        // Notify endpoint that we are finished
        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("NA");

        dialog.dismiss();
    }
}
