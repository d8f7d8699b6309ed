package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * This interface is used to listen for the cropping that takes place at the end of the photoing
 * process. It is for advanced custom cases where callbacks are needed between cropping and OCR
 * with a front and back.
 */
public interface CardCroppingListener {

    /**
     * This is called before cropping begins. It is useful to pop up a loading dialog here.
     * @param activity the activity in which cropping takes place
     */
    void onCardCroppingStart(Activity activity);

    /**
     * This is called when the resulting cropped image is a single card photo.
     * @param croppedImage the cropped image
     */
    void onCardCroppingFinish(Bitmap croppedImage);

    /**
     * This is called when a card side has been cropped. The boolean indicates that the cropped
     * image is a back side.
     * @param croppedImage the cropped image
     * @param isBack whether the cropped image is a back side
     */
    void onCardCroppingFinish(Bitmap croppedImage, boolean isBack);

    /**
     * Called with the PDF417 barcode result as a string. Unlike the two onCardCroppingFinish
     * overloads it carries no Bitmap, so barcode text and cropped images reach an implementation
     * through separate calls.
     */
    void onPDF417Finish(String pdf417);



}
