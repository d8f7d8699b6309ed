// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.image;

public enum ImageFormat {
    /** One grey byte a pixel. */
    ALPHA_8,
    /** Four bytes a pixel: blue, green, red, alpha. */
    BGRA_8888,
    /** A full luminance plane followed by interleaved V and U at half size. */
    YUV_NV21
}
