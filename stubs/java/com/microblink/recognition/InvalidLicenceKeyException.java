// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.recognition;

public class InvalidLicenceKeyException extends Exception {

    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
