package com.norrilin.mobilesdk.detect;

/**
 * Marks the card capture screens.
 */
public interface CameraCardDetectBase {
}
