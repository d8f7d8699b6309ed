/*
 * Public fields the caller sets directly; unset ones keep Java's defaults of 0 and false, so an
 * untouched card type means driver's licence.
 */
package com.norrilin.mobilesdk;

/**
 * The options of a card processing call. The card type picks the service, and the other values
 * go into the request's URL path.
 */
public class ProcessImageRequestOptions {

    /** 0 driver's licence, 1 medical card, 2 passport. */
    public int norrilinCardType;
    public int iRegion;
    public boolean autoDetectState;
    public int stateID;
    public boolean faceDetec;
    public boolean signDetec;
    public boolean reformatImage;
    public int reformatImageColor;
    public int DPI;
    public int imageSource;
    public boolean cropImage;
}
