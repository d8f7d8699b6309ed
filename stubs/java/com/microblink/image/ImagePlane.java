// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.image;

import java.nio.ByteBuffer;

/**
 * One plane of an image's pixels; its strides are in bytes.
 */
public class ImagePlane {

    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    public ImagePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getRowStride() {
        return rowStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }
}
