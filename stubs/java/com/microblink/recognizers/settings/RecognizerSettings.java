// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.recognizers.settings;

import android.os.Parcelable;

/**
 * The settings of one recognizer; they travel to the scanning screen in its intent.
 */
public abstract class RecognizerSettings implements Parcelable {

    public int describeContents() {
        return 0;
    }
}
