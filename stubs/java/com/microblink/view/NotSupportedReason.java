// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view;

public enum NotSupportedReason {
    NO_CAMERA, INVALID_LICENCE_KEY
}
