// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.hardware;

public interface SuccessCallback {

    void onOperationDone(boolean success);
}
