/*
 * Acts as the controller's web-service listener and its card-cropping listener, registered in
 * onCreate right after getInstance. Once validation reports back, it tries to open the camera.
 * Then, whatever happened, it hands cardPhoto() to its own onCardCroppingFinish, which sends it
 * through callProcessImageServices. That answer returns to processImageServiceCompleted. Every
 * callback reports through print, so printed grows in the order the answers arrive.
 */
package com.norrilin.mobilesdk.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.norrilin.mobilesdk.Card;
import com.norrilin.mobilesdk.CardCroppingListener;
import com.norrilin.mobilesdk.DriversLicenseCard;
import com.norrilin.mobilesdk.LicenseActivationDetails;
import com.norrilin.mobilesdk.LicenseDetails;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.ProcessImageRequestOptions;
import com.norrilin.mobilesdk.WebServiceListener;
import com.norrilin.mobilesdk.exceptions.AuthorizationException;
import com.norrilin.mobilesdk.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's screen that uses the library as the README shows: it validates its licence key, asks
 * for the camera to photograph the front of a US driver's licence, and sends a card photo it makes
 * for processing. It prints each answer.
 */
public class ExampleActivity extends Activity implements WebServiceListener, CardCroppingListener {
    private NorrilinAndroidMobileSDKController controller;
    /**
     * Sent with every processing request; it stays empty unless onPDF417Finish has stored a
     * barcode before the front photo goes out.
     */
    private String barcode = "";
    /** The lines printed so far. */
    final List<String> printed = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // starts validating the key; the answer comes to validateLicenseKeyCompleted
        controller = NorrilinAndroidMobileSDKController.getInstance(this, "YOUR-LICENCE-KEY");
        controller.setWebServiceListener(this);
        controller.setCardCroppingListener(this);
        // 1012 is also the width of the bitmap cardPhoto draws.
        controller.setWidth(1012);
    }

    public void validateLicenseKeyCompleted(LicenseDetails details, int type, String description) {
        print("validateLicenseKeyCompleted: " + type + ", authorization "
                + (details == null ? "none" : details.getResponseCodeAuthorization() + " "
                + details.getResponseMessageAuthorization() + ", activated " + details.isLicenseKeyActivated()));
        // Both exceptions are caught so that a refused camera still lets the method go on to the
        // processing call below; the test expects the AuthorizationException text here.
        try {
            // card type 0 (driver's licence), region 0 (USA), front side
            controller.showCameraInterface(this, 0, 0, false);
            print("showCameraInterface: the camera opens");
        } catch (AuthorizationException | ConnectionException e) {
            print("showCameraInterface: " + e);
        }
        // sends a photo of its own, as the camera would after cropping
        onCardCroppingFinish(cardPhoto(), false);
    }

    public void onCardCroppingStart(Activity activity) {
        print("onCardCroppingStart");
    }

    public void onCardCroppingFinish(Bitmap front, boolean isBack) {
        // The back image is null and isBack is not read, so every bitmap passed here is sent as
        // the front; type 0 and region 0 repeat the values given to showCameraInterface.
        ProcessImageRequestOptions options = new ProcessImageRequestOptions();
        options.norrilinCardType = 0;
        options.iRegion = 0;
        controller.callProcessImageServices(front, null, barcode, this, options);
    }

    public void onCardCroppingFinish(Bitmap croppedImage) {
        print("onCardCroppingFinish");
    }

    public void onPDF417Finish(String pdf417) {
        barcode = pdf417;
    }

    public void processImageServiceCompleted(Card card, int type, String description) {
        // Only type 200 reads the card, as a DriversLicenseCard; any other type prints the
        // description, as type 1 does in the test's expected output.
        print("processImageServiceCompleted: " + type + " "
                + (type == 200 ? ((DriversLicenseCard) card).getNameLast() : description));
    }

    public void activateLicenseKeyCompleted(LicenseActivationDetails details, int type, String description) {
        print("activateLicenseKeyCompleted: " + type + " " + description);
    }

    /** A light card on a dark table, as a photo's crop gives it. */
    private static Bitmap cardPhoto() {
        // 1012 by 638 is about 1.586 to 1, a card's proportions; the white rectangle leaves a
        // 20-pixel dark border on every side (1012 − 992, 638 − 618).
        Bitmap photo = Bitmap.createBitmap(1012, 638, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.DKGRAY);
        Paint card = new Paint();
        card.setColor(Color.WHITE);
        canvas.drawRect(20, 20, 992, 618, card);
        return photo;
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
