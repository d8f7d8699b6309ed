// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.recognizers.barcode.pdf417;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.settings.RecognizerSettings;

/**
 * The settings of the PDF417 recognizer.
 */
public class Pdf417RecognizerSettings extends RecognizerSettings {

    private boolean nullQuietZoneAllowed;

    public Pdf417RecognizerSettings() {
    }

    private Pdf417RecognizerSettings(Parcel in) {
        nullQuietZoneAllowed = in.readInt() != 0;
    }

    public void setNullQuietZoneAllowed(boolean nullQuietZoneAllowed) {
        this.nullQuietZoneAllowed = nullQuietZoneAllowed;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nullQuietZoneAllowed ? 1 : 0);
    }

    public static final Parcelable.Creator<Pdf417RecognizerSettings> CREATOR = new Parcelable.Creator<Pdf417RecognizerSettings>() {
        public Pdf417RecognizerSettings createFromParcel(Parcel in) {
            return new Pdf417RecognizerSettings(in);
        }

        public Pdf417RecognizerSettings[] newArray(int size) {
            return new Pdf417RecognizerSettings[size];
        }
    };
}
