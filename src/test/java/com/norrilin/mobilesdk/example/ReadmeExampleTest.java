/*
 * Checks ExampleActivity's printed lines against the answers for one refused key: validation, then
 * the camera call, then processing, in that order. The service is started before setup() because
 * onCreate already begins the licence check. It is stopped in finally, so a failed assertion does
 * not leave it running.
 */
package com.norrilin.mobilesdk.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import northwind.cloud.CloudServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;

/**
 * The host's part for the example app's screen: it starts the cloud service's stand-in, creates
 * the screen and lets its calls complete. Run it with mvn -q test -Dtest=ReadmeExampleTest
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReadmeExampleTest {

    @Test
    public void examplePrintsEachAnswer() throws Exception {
        CloudServiceStandIn.start();
        try {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            long end = System.currentTimeMillis() + 20000;
            // Answers arrive asynchronously. Each pass idles the main looper so that anything
            // posted to it runs. The loop ends once three lines are printed or 20 seconds have
            // passed, and then the assertion shows whatever was printed.
            while (app.printed.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Arrays.asList(
                    "validateLicenseKeyCompleted: 200, authorization -1 The licence key 'YOUR-LICENCE-KEY' is not valid., activated false",
                    "showCameraInterface: com.norrilin.mobilesdk.exceptions.AuthorizationException: Invalid License Key",
                    "processImageServiceCompleted: 1 Not authorized: the licence key does not allow card processing."),
                    app.printed);
        } finally {
            CloudServiceStandIn.stop();
        }
    }
}
