package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import northwind.cloud.CloudServiceStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NorrilinAndroidMobileSDKControllerTest {

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudServiceStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudServiceStandIn.stop();
    }

    static class Results implements WebServiceListener {
        LicenseDetails details;
        LicenseActivationDetails activation;
        Card card;
        int code = -100;
        String message;

        public void activateLicenseKeyCompleted(LicenseActivationDetails a, int type, String description) {
            activation = a; code = type; message = description;
        }

        public void processImageServiceCompleted(Card c, int type, String description) {
            card = c; code = type; message = description;
        }

        public void validateLicenseKeyCompleted(LicenseDetails d, int type, String description) {
            details = d; code = type; message = description;
        }
    }

    static void await(Results results) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (results.code == -100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void validationIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Results results = new Results();
        NorrilinAndroidMobileSDKController.getInstance(activity).setWebServiceListener(results);
        NorrilinAndroidMobileSDKController.getInstance(activity, "KEY-1");
        await(results);
        assertEquals(200, results.code);
        assertEquals("The licence key 'KEY-1' is not valid.", results.details.getResponseMessageAuthorization());
        assertFalse(results.details.isLicenseKeyActivated());
    }
}
