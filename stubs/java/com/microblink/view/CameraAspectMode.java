// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view;

public enum CameraAspectMode {
    ASPECT_FIT, ASPECT_FILL
}
