// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.image;

import android.graphics.Rect;

/**
 * A camera frame the recognizer hands to its ImageListener.
 */
public class Image {

    private final ImageFormat format;
    private final int width;
    private final int height;
    private final ImagePlane[] planes;
    private final Rect roi;

    public Image(ImageFormat format, int width, int height, ImagePlane[] planes, Rect roi) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.roi = roi;
    }

    public ImageFormat getImageFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ImagePlane[] getImagePlanes() {
        return planes;
    }

    /** The region of interest, in the image's pixels. */
    public Rect getROI() {
        return roi;
    }
}
