/*
 * Drives NorrilinAndroidMobileSDKController the way an app does, under Robolectric, with
 * CloudServiceStandIn started once for the class, and collects every callback in Results. Each
 * asynchronous call is followed by await, which sleeps and idles the main looper until the
 * listener has been called the expected number of times and then asserts that exact count. The
 * tests cover validation and activation of keys the server refuses, the licence and network checks
 * before a camera screen opens, card processing once setAuthorized(true) lets the server accept,
 * and crafted answers handed to the controller by reflection. After each test the server goes back
 * to refusing.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.norrilin.mobilesdk.exceptions.AuthorizationException;
import com.norrilin.mobilesdk.exceptions.ConnectionException;
import com.norrilin.mobilesdk.util.HttpRequestTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import northwind.cloud.CloudServiceStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * The controller as an app calls it, against the cloud service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NorrilinAndroidMobileSDKControllerTest {

    /**
     * PDF417 text sent with a licence front image; the licence test expects the server to read the
     * name, dates, address and licence number from it.
     */
    static final String BARCODE = "@\n\u001e\rANSI 636014040002DL00410278ZC03190008DLDAQD1234567\nDCSDOE\nDACJOHN\n"
            + "DADQUINCY\nDBB01021990\nDBD03042022\nDBA01022030\nDAG1 MAIN ST\nDAISPRINGFIELD\nDAJCA\nDAK900010000\nDBC1\n";

    private Activity activity;
    private NorrilinAndroidMobileSDKController controller;
    /**
     * JUnit makes a new test object per test, so each test starts with empty result lists.
     */
    private final Results results = new Results();

    /** The app's listener: it keeps every call. */
    static class Results implements WebServiceListener {
        /**
         * codes and messages keep every call in order, while message and the three result fields
         * keep only the latest one.
         */
        final List<Integer> codes = new ArrayList<Integer>();
        final List<String> messages = new ArrayList<String>();
        LicenseDetails details;
        LicenseActivationDetails activation;
        Card card;
        String message;

        /**
         * Each callback stores its result before recording, so a null result overwrites the
         * previous one.
         */
        public void activateLicenseKeyCompleted(LicenseActivationDetails activationDetails, int type, String description) {
            activation = activationDetails;
            record(type, description);
        }

        public void processImageServiceCompleted(Card scannedCard, int type, String description) {
            card = scannedCard;
            record(type, description);
        }

        public void validateLicenseKeyCompleted(LicenseDetails licenseDetails, int type, String description) {
            details = licenseDetails;
            record(type, description);
        }

        void record(int type, String description) {
            codes.add(type);
            messages.add(description);
            message = description;
        }

        /**
         * Throws on an empty list, so it is only read after await.
         */
        int last() {
            return codes.get(codes.size() - 1);
        }
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once before any test and stopped after the last.
        CloudServiceStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudServiceStandIn.stop();
    }

    @Before
    public void setUp() {
        // A fresh activity for each test; the listener is set again because each test has its own
        // Results.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = NorrilinAndroidMobileSDKController.getInstance(activity);
        controller.setWebServiceListener(results);
    }

    @After
    public void refuseAgain() {
        // Undoes setAuthorized(true) so no test sees processing accepted unless it asks for it.
        CloudServiceStandIn.setAuthorized(false);
    }

    /**
     * Polls for up to 20 seconds, sleeping 20 ms between checks and idling the main looper so that
     * results posted to the main thread get delivered.
     */
    private void await(int calls) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (results.codes.size() < calls && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails on too many calls as well as too few.
        assertEquals(calls, results.codes.size());
    }

    /** Lets every request task queued so far finish and deliver its answer. */
    private static void settle() throws Exception {
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order, so once this empty task
        // finishes, every request task queued before it has finished its background work; idling
        // the looper then delivers their results.
        FutureTask<Void> queued = new FutureTask<Void>(new Runnable() {
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the network check reports no network.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private static Bitmap image(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Sets only card type, region and DPI, leaving the other options at their defaults; returns
     * the latest card given to the listener, which is null after a failure.
     */
    private Card process(int cardType, int region, Bitmap front, Bitmap back, String pdf417, int calls) throws Exception {
        ProcessImageRequestOptions options = new ProcessImageRequestOptions();
        options.norrilinCardType = cardType;
        options.iRegion = region;
        options.DPI = 300;
        controller.callProcessImageServices(front, back, pdf417, activity, options);
        await(calls);
        assertEquals(TaskState.FINISHED, controller.getCardProcessingState());
        return results.card;
    }

    @Test
    public void validationGetsTheRefusalOfTheLicenceServer() throws Exception {
        // Passing a key to getInstance starts validation at once, so the state is RUNNING before
        // any waiting.
        NorrilinAndroidMobileSDKController.getInstance(activity, "KEY-1");
        assertEquals(TaskState.RUNNING, controller.getValidationState());
        await(1);

        assertEquals(TaskState.FINISHED, controller.getValidationState());
        // The refusal still arrives with code 200; it shows only in the details.
        assertEquals(200, results.last());
        // the server read the key from the Base64 of the Authorization header
        assertEquals("The licence key 'KEY-1' is not valid.", results.details.getResponseMessageAuthorization());
        assertEquals("-1", results.details.getResponseCodeAuthorization());
        assertFalse(results.details.isLicenseKeyActivated());
        assertFalse(results.details.accountStatus());
        assertEquals("", results.details.getPassportProcesses());
    }

    @Test
    public void validationWithoutNetworkReportsCodeZero() throws Exception {
        // Offline, validation ends in one callback with code 0 and null details.
        goOffline();
        controller.setLicensekey("KEY-2");
        await(1);

        assertEquals(0, results.last());
        assertNull(results.details);
        assertEquals("CSSNProcessingErrorCouldNotReachServer", results.message);
    }

    @Test
    public void cameraStaysBehindTheLicenceCheck() throws Exception {
        controller.setLicensekey("KEY-3");
        await(1);
        // what the app does to its copy changes nothing
        results.details.setResponseCodeAuthorization("5");
        results.details.setLicenseKeyActivated(true);
        results.details.setAccountStatus(true);

        // showCameraInterface refuses by throwing synchronously, not through the listener.
        try {
            controller.showCameraInterface(activity, 1, 0, false);
            fail();
        } catch (AuthorizationException e) {
            assertEquals("Invalid License Key", e.getMessage());
        }
        // Offline, the network check is reported even though the licence is still invalid, so it
        // comes before the licence check.
        goOffline();
        try {
            controller.showCameraInterface(activity, 1, 0, false);
            fail();
        } catch (ConnectionException e) {
            assertEquals("Internet connection appears to be offline. Please check your network settings.", e.getMessage());
        }
        // Neither refused call started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraQueuedBehindValidationDoesNotOpenAfterTheRefusal() throws Exception {
        // Validation and the camera request are chained; once validation answers with a refusal,
        // no capture activity is started.
        NorrilinAndroidMobileSDKController.getInstanceAndShowCameraInterface(activity, "KEY-4", activity, 2, 0, false);
        await(1);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void activationGetsTheRefusal() throws Exception {
        controller.callActivateLicenseKeyService("KEY-5");
        // The state is RUNNING as soon as the call returns.
        assertEquals(TaskState.RUNNING, controller.getActivationState());
        await(1);

        assertEquals(TaskState.FINISHED, controller.getActivationState());
        // As with validation, the refusal comes with code 200 and shows only in the details, whose
        // web response code is 1.
        assertEquals(200, results.last());
        assertFalse(results.activation.getIsLicenseKeyActivated());
        assertEquals("The licence key 'KEY-5' could not be activated.", results.activation.getIsLicenseKeyActivatedDescription());
        assertEquals(1, results.activation.getWebResponseCode());
    }

    @Test
    public void licenceFrontWithBarcodeIsRead() throws Exception {
        // Lets the server accept processing for this test only; refuseAgain resets it.
        CloudServiceStandIn.setAuthorized(true);
        // Card type 0 with a front image and the BARCODE text, but no back image.
        DriversLicenseCard card = (DriversLicenseCard) process(0, 0, image(64, 40), null, BARCODE, 1);

        assertEquals(200, results.last());
        assertEquals(0, card.getRegion());
        assertEquals("DOE", card.getNameLast());
        assertEquals("JOHN", card.getNameFirst());
        assertEquals("QUINCY", card.getNameMiddle());
        assertEquals("01021990", card.getDateOfBirth());
        assertEquals("03042022", card.getIssueDate());
        assertEquals("01022030", card.getExpirationDate());
        assertEquals("D1234567", card.getLicense());
        assertEquals("1 MAIN ST", card.getAddress());
        assertEquals("SPRINGFIELD", card.getCity());
        assertEquals("M", card.getSex());
        assertTrue(card.getIsBarcodeRead());
        // The reformatted front has the width sent, so the image made the round trip; with no back
        // image the second one is null.
        assertEquals(64, card.getReformatImage().getWidth());
        assertNull(card.getReformatImageTwo());
    }

    @Test
    public void licenceWithTwoImagesIsRead() throws Exception {
        CloudServiceStandIn.setAuthorized(true);
        // Region 2 needs a back image or PDF417 text; here the back image is given, so no barcode
        // is read.
        DriversLicenseCard card = (DriversLicenseCard) process(0, 2, image(64, 40), image(48, 30), null, 1);

        assertEquals(200, results.last());
        assertEquals(2, card.getRegion());
        assertEquals(64, card.getReformatImage().getWidth());
        assertEquals(48, card.getReformatImageTwo().getWidth());
        assertFalse(card.getIsBarcodeRead());
    }

    @Test
    public void medicalCardIsRead() throws Exception {
        CloudServiceStandIn.setAuthorized(true);
        MedicalCard card = (MedicalCard) process(1, 0, image(64, 40), image(48, 30), null, 1);

        assertEquals(200, results.last());
        assertEquals(64, card.getReformattedImage().getWidth());
        assertEquals(48, card.getReformattedImageTwo().getWidth());
        assertEquals("", card.getCity());
        // Both images come back, yet the card is empty since no text fields are filled.
        assertTrue(card.isEmpty());
    }

    @Test
    public void passportIsRead() throws Exception {
        CloudServiceStandIn.setAuthorized(true);
        PassportCard card = (PassportCard) process(2, 0, image(64, 40), null, null, 1);

        assertEquals(200, results.last());
        assertEquals(64, card.getReformattedImage().getWidth());
        // The image alone does not keep the passport from being empty.
        assertTrue(card.isEmpty());
    }

    @Test
    public void processingWithoutAuthorizationReportsCodeOne() throws Exception {
        // Without setAuthorized the server refuses: the controller reports code 1 with a null
        // card, and processing still ends FINISHED.
        assertNull(process(1, 0, image(64, 40), null, null, 1));

        assertEquals(1, results.last());
        assertEquals("Not authorized: the licence key does not allow card processing.", results.message);
    }

    @Test
    public void missingInputIsReportedOnceAndNothingIsSent() throws Exception {
        CloudServiceStandIn.setAuthorized(true);
        // A passport without a front image fails with code 2; then a licence in region 2 with
        // neither back image nor PDF417 text fails with code 2 too.
        assertNull(process(2, 0, null, null, null, 1));
        process(0, 2, image(64, 40), null, null, 2);
        // Lets any request task the failures might have queued finish, so the list shows neither
        // produced a second callback.
        settle();

        assertEquals("[2, 2]", results.codes.toString());
        assertEquals("Failed to process card because a front image was not provided.", results.messages.get(0));
        assertEquals("Failed to process card because a back image or PDF417 string was not provided.", results.message);
    }

    @Test
    public void requestTaskSendsItsImage() throws Exception {
        CloudServiceStandIn.setAuthorized(true);
        // The task is built directly with an image, card type 2 and a key, and gets its listener
        // before execute.
        HttpRequestTask task = new HttpRequestTask(activity, image(64, 40), 2, "KEY-6");
        task.listener = new HttpRequestTask.NetworkListener() {
            public void onResult(String response, int resultCode) {
                results.record(resultCode, response);
            }
        };
        task.execute("https://cloud.northwind.example/CSSNService/CardProcessor/ProcessPassport/false/false/false/0/300/false");
        await(1);

        // The task reports 0 for a completed request, while the controller reports 200.
        assertEquals(0, results.last());
        assertEquals(64, PassportCard.NorrilinPassportCardWithJson(results.message).getReformattedImage().getWidth());
    }

    /** Hands the controller an answer as if the service had sent it for this card type and region. */
    private void answer(int cardType, int region, String json) throws Exception {
        // Sets the private cardType and region fields and calls the private onProcessImageResult
        // by reflection, so renaming them breaks these tests without a compile error.
        for (String name : new String[]{"cardType", "region"}) {
            Field field = NorrilinAndroidMobileSDKController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(controller, name.equals("cardType") ? cardType : region);
        }
        Method result = NorrilinAndroidMobileSDKController.class.getDeclaredMethod("onProcessImageResult", String.class, int.class);
        result.setAccessible(true);
        result.invoke(controller, json, 200);
    }

    @Test
    public void answersAreCheckedInTheOrderOfEachCardType() throws Exception {
        // Authorization -3 with message "denied" and web code 1, shared by both answers.
        String codes = "\"ResponseCodeAuthorization\":\"-3\",\"ResponseMessageAuthorization\":\"denied\",\"WebResponseCode\":\"1\"";

        // a licence's barcode check comes before the authorization check
        answer(0, 0, "{" + codes + ",\"ResponseCodeProcBarcode\":\"-2\"}");
        // For a licence the barcode failure is reported as 2, and its own code "-2" becomes the
        // message.
        assertEquals(2, results.last());
        assertEquals("-2", results.message);

        // the other card types check authorization first
        answer(1, 0, "{" + codes + ",\"ResponseCodeProcMedicalCard\":\"-2\",\"ResponseCodeProcMedicalCardDesc\":\"unreadable\"}");
        // The same -2 processing code loses to the authorization failure, which is reported as 1
        // with the server's message.
        assertEquals(1, results.last());
        assertEquals("denied", results.message);
    }

    @Test
    public void answersReportAutoDetectionWebAndParsingFailures() throws Exception {
        // An empty authorization code is not reported as a failure, so the later checks decide.
        String state = "\"ResponseCodeAuthorization\":\"\",\"ResponseCodeProcState\":\"1\",";

        answer(0, 2, "{" + state + "\"WebResponseCode\":\"1\",\"ResponseCodeAutoDetectState\":\"-1\",\"ResponseCodeAutoDetectStateDesc\":\"no card\"}");
        // An auto-detection failure is reported as 6 with its description, ahead of web code 1.
        assertEquals(6, results.last());
        assertEquals("no card", results.message);

        answer(2, 0, "{\"ResponseCodeAuthorization\":\"0\",\"ResponseCodeProcPassport\":\"\",\"WebResponseCode\":\"0\",\"WebResponseDescription\":\"busy\"}");
        // An empty passport processing code with web code 0 is reported as 7 with the web
        // description.
        assertEquals(7, results.last());
        assertEquals("busy", results.message);

        answer(2, 0, "{\"ResponseCodeAuthorization\":\"0\"}");
        // With only an authorization code the card cannot be built, so the result is 4 with no
        // card.
        assertEquals(4, results.last());
        assertNull(results.card);
    }

    @Test
    public void reinitTaskStatesResetsAllFour() {
        // Each state is first set away from NEVER_STARTED, so a reset that missed any one of them
        // would show.
        AppContext.getInstance().setValidationState(TaskState.FINISHED);
        AppContext.getInstance().setActivationState(TaskState.FINISHED);
        AppContext.getInstance().setCroppingState(TaskState.CANCELED);
        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);
        controller.reinitTaskStates();

        assertEquals(TaskState.NEVER_STARTED, controller.getValidationState());
        assertEquals(TaskState.NEVER_STARTED, controller.getActivationState());
        assertEquals(TaskState.NEVER_STARTED, controller.getCroppingState());
        assertEquals(TaskState.NEVER_STARTED, controller.getCardProcessingState());
    }
}
