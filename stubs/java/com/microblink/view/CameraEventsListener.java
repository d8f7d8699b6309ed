// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view;

import android.graphics.Rect;

public interface CameraEventsListener {

    void onCameraPreviewStarted();

    void onStartupError(Throwable throwable);

    void onNotSupported(NotSupportedReason reason);

    void onAutofocusFailed();

    void onAutofocusStarted(Rect[] focusAreas);

    void onAutofocusStopped(Rect[] focusAreas);
}
