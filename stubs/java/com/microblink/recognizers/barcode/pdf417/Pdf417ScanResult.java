// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.recognizers.barcode.pdf417;

import com.microblink.recognizers.BaseRecognitionResult;

/**
 * A scanned PDF417 barcode.
 */
public class Pdf417ScanResult extends BaseRecognitionResult {

    private final String stringData;

    public Pdf417ScanResult(String stringData) {
        this.stringData = stringData;
    }

    public String getStringData() {
        return stringData;
    }
}
