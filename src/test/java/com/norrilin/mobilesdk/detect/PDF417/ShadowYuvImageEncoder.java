/*
 * Takes over YuvImage's native JPEG step under Robolectric. Each pixel reads its own luma byte and
 * the V,U pair its 2×2 block shares, and converts them to RGB with each channel clamped. The
 * finished ARGB array is compressed with Bitmap.compress, whose return value is the result.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's JPEG encoder for NV21 frames, which Robolectric leaves out: the frame is turned
 * into ARGB pixels and compressed as a bitmap.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageEncoder {

    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                                                  int[] strides, int quality, OutputStream stream, byte[] storage) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                // NV21 keeps one interleaved V,U pair per 2×2 block: pixel (5,3) reads chroma row
                // 1, bytes 4 and 5 of that row.
                int chroma = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                pixels[y * width + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Rounds, then limits to 0..255: luma 250 with v 20 gives 278 for red, stored as 255.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
