// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view.recognition;

import com.microblink.recognizers.BaseRecognitionResult;

public interface ScanResultListener {

    void onScanningDone(BaseRecognitionResult[] results, RecognitionType recognitionType);
}
