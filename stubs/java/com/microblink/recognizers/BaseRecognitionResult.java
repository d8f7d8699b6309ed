// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.recognizers;

/**
 * The result of one recognizer.
 */
public abstract class BaseRecognitionResult {
}
