package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.norrilin.mobilesdk.exceptions.AuthorizationException;
import com.norrilin.mobilesdk.exceptions.ConnectionException;

import northwind.cloud.CloudServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The README's example, run against the cloud service's stand-in:
 * mvn -q test -Dtest=ReadmeExampleTest
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReadmeExampleTest {

    /** An app's screen that scans the front of a US driver's licence. */
    public static class ScanActivity extends Activity implements WebServiceListener, CardCroppingListener {
        private NorrilinAndroidMobileSDKController controller;
        private String barcode = "";
        String outcome;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            controller = NorrilinAndroidMobileSDKController.getInstance(this, "YOUR-LICENCE-KEY");
            controller.setWebServiceListener(this);
            controller.setCardCroppingListener(this);
            controller.setWidth(1012);
        }

        public void validateLicenseKeyCompleted(LicenseDetails details, int type, String description) {
            try {
                // card type 0 (driver's licence), region 0 (USA), front side
                controller.showCameraInterface(this, 0, 0, false);
                outcome = "camera opened";
            } catch (AuthorizationException | ConnectionException e) {
                outcome = e.getMessage();
            }
        }

        public void onCardCroppingStart(Activity activity) {
        }

        public void onCardCroppingFinish(Bitmap front, boolean isBack) {
            ProcessImageRequestOptions options = new ProcessImageRequestOptions();
            options.norrilinCardType = 0;
            options.iRegion = 0;
            controller.callProcessImageServices(front, null, barcode, this, options);
        }

        public void onCardCroppingFinish(Bitmap croppedImage) {
        }

        public void onPDF417Finish(String pdf417) {
            barcode = pdf417;
        }

        public void processImageServiceCompleted(Card card, int type, String description) {
            outcome = type == 200 ? "read " + ((DriversLicenseCard) card).getNameLast() : description;
        }

        public void activateLicenseKeyCompleted(LicenseActivationDetails details, int type, String description) {
        }
    }

    @Test
    public void exampleEndsAtTheLicenceCheck() throws Exception {
        CloudServiceStandIn.start();
        try {
            ScanActivity app = Robolectric.buildActivity(ScanActivity.class).setup().get();
            long end = System.currentTimeMillis() + 20000;
            while (app.outcome == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Example: " + app.outcome);
            assertEquals("Invalid License Key", app.outcome);
        } finally {
            CloudServiceStandIn.stop();
        }
    }
}
