// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.image;

public interface ImageListener {

    void onImageAvailable(Image image);
}
