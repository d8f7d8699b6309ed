// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view.recognition;

public enum DetectionStatus {
    SUCCESS, FAIL
}
