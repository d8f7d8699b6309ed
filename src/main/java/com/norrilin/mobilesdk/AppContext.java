/*
 * Keeps the library's process-wide state in one lazily created instance: four task states that all
 * start as NEVER_STARTED, a processing flag that starts false, and a single shared Camera. The
 * task and processing accessors are plain field reads and writes, while getInstance, getCamera and
 * releaseCamera are synchronized. Whoever takes the camera through getCamera must hand it back
 * through releaseCamera, because that is what lets a later getCamera open a new one.
 */
package com.norrilin.mobilesdk;

import android.hardware.Camera;

/**
 * Shared state of the library: the states of its tasks, whether a cropping is being processed,
 * and the camera that the capture screens share.
 */
public class AppContext {

    /**
     * Set on the first getInstance call and never cleared, so it lives as long as the process.
     */
    private static AppContext instance = null;

    private TaskState validationState = TaskState.NEVER_STARTED;
    private TaskState activationState = TaskState.NEVER_STARTED;
    private TaskState croppingState = TaskState.NEVER_STARTED;
    private TaskState cardProcessingState = TaskState.NEVER_STARTED;
    private boolean processing = false;
    private Camera camera = null;

    public static synchronized AppContext getInstance() {
        if (instance == null)
            instance = new AppContext();

        return instance;
    }

    public TaskState getValidationState() {
        return validationState;
    }

    public void setValidationState(TaskState validationState) {
        this.validationState = validationState;
    }

    public TaskState getActivationState() {
        return activationState;
    }

    public void setActivationState(TaskState activationState) {
        this.activationState = activationState;
    }

    public TaskState getCroppingState() {
        return croppingState;
    }

    public void setCroppingState(TaskState croppingState) {
        this.croppingState = croppingState;
    }

    public TaskState getCardProcessingState() {
        return cardProcessingState;
    }

    public void setCardProcessingState(TaskState cardProcessingState) {
        this.cardProcessingState = cardProcessingState;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * Opens the first back-facing camera on first use and returns the same one until
     * releaseCamera is called.
     */
    public synchronized Camera getCamera() {
        if (camera == null)
            camera = Camera.open();

        return camera;
    }

    public synchronized void releaseCamera() {
        if (camera != null) {
            // Cleared after release so the next getCamera opens a new camera instead of returning
            // the released one.
            camera.release();
            camera = null;
        }
    }
}
