/*
 * Keeps one shared controller that validates and activates a license with a web service, opens one
 * of three camera screens, and sends card images to a processing endpoint whose answer is parsed
 * into a card object for a WebServiceListener. Each request marks its task state in AppContext as
 * RUNNING before starting and as FINISHED in its result callback. The details from a successful
 * validation are what verifyLicenseAndConnection checks before any camera screen opens, so
 * validation has to succeed first. A getInstance overload that takes an Activity must run before
 * activation or a camera launch, because those calls use the stored context. Display settings are
 * kept in fields and copied into intent extras when a camera screen starts.
 */
package com.norrilin.mobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.norrilin.mobilesdk.detect.CameraCardDetectAuto;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.FinalDescriptor;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;
import com.norrilin.mobilesdk.exceptions.AuthorizationException;
import com.norrilin.mobilesdk.exceptions.ConnectionException;
import com.norrilin.mobilesdk.util.HttpActivateLicenseRequestTask;
import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.HttpRequestTask.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.recognizers.barcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NorrilinAndroidMobileSDKController {
    // Used for logging
    private static final String LOG_TAG = NorrilinAndroidMobileSDKController.class.getName();
    /**
     * Sent with validation, activation and processing requests; every getInstance overload that
     * takes a license, and setLicensekey, replace it and start a new validation.
     */
    private String licenseKey = "";
    private String cloudUrl = "cloud.northwind.example";
    /**
     * Selects the card path: 0 uses the region-dependent processing paths, 1 the
     * ProcessMedInsuranceCard path and 2 the ProcessPassport path. The same value drives URL
     * building, the choice of camera screen and response parsing, so all three must agree on it.
     */
    private int cardType = 0;
    /**
     * For cardType 0, regions 0 and 1 use the barcode variants: the ProcessDLDuplexBS path (region
     * 1 only with a PDF417 string), the PDF417 camera, and the ResponseCodeProcBarcode check in
     * parseWebResponse.
     */
    private int region;
    /**
     * When true, with cardType 0 and region 0 or 1, launchCameraInterface opens the PDF417 camera
     * instead of the manual one; it is also passed to the manual camera as "isBarcodeSide".
     */
    private boolean barcodeSide = false;
    /**
     * Gets every validation, activation and processing result; while it is null, results are
     * computed and then dropped.
     */
    private WebServiceListener webServiceListener = null;
    private CardCroppingListener cardCroppingListener = null;
    /**
     * The Activity from the last getInstance call. It runs the activation request on its UI
     * thread, builds the validation task and the PDF417 intent, and is used for the network check.
     */
    private Activity context;
    /**
     * Activity that starts the camera screens and receives their results through
     * startActivityForResult.
     */
    private Activity activity;
    /**
     * Filled only by a successful validation and set back to null at the start of each validation
     * result, so a failed validation leaves verifyLicenseAndConnection with nothing to approve.
     */
    private LicenseDetails licenseDetails;
    /**
     * Passed to the manual camera as the "width" and "height" extras; both stay at 0 until they
     * are set.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Not read or written anywhere in this class.
     */
    private int pendingFrontCode = -1;
    private int pendingBackCode = -1;
    /**
     * Holds a layout id set by setInitialMessageDescriptor(Integer); it is kept apart from
     * initialMessageValues, so both forms can be set at once.
     */
    private InitialDescriptor initialDescriptor = null;
    private FinalDescriptor finalDescriptor = null;
    /**
     * Keys "initialMessage" and "backgroundColorRed/Green/Blue/Alpha"; a later call with the same
     * keys overwrites the earlier values.
     */
    private Map<String, Object> initialMessageValues = new HashMap<String, Object>();
    private Map<String, Object> finalMessageValues = new HashMap<String, Object>();
    /**
     * Shared instance created on the first getInstance or getInstanceAndShowCameraInterface call
     * and reused after that.
     */
    private static NorrilinAndroidMobileSDKController instance = null;
    /**
     * Five entries in the order title, message, waiting time as text, retry button text, ignore
     * button text; it stays null until the setter accepts a full set.
     */
    private String[] pdf417BarcodeDialogTexts;
    private boolean canCropBarcode = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;
    private boolean showWatermark = true;
    private String watermarkText = "Powered By Northwind Labs";
    private int watermarkMarginLeft = 0;
    private int watermarkMarginRight = 30;
    private int watermarkMarginTop = 0;
    private int watermarkMarginBottom = 0;
    private boolean showFlashlight = false;
    private int flashlightMarginLeft = 0;
    private int flashlightMarginRight = 30;
    private int flashlightMarginTop = 0;
    private int flashlightMarginBottom = 0;
    private Drawable flashlightOnDrawable;
    private Drawable flashlightOffDrawable;
    private Drawable pdf417BarcodeImageDrawable;
    /**
     * Set only by getInstanceAndShowCameraInterface; onValidationResult clears it before launching
     * the camera, so the camera opens at most once per such call.
     */
    private boolean showCameraAfterValidation = false;

    /**
     * A call with any empty text or a time of 0 returns without a change and keeps the texts set
     * earlier; null texts are not caught, because "".equals(null) is false.
     */
    public void setPdf417BarcodeDialogWaitingBarcode(String title, String message, int time, String retryBtnText, String ignoreBtnText) {
        if ("".equals(title) || "".equals(message) || time == 0
                || "".equals(retryBtnText) || "".equals(ignoreBtnText)) {
            return;
        } else {
            this.pdf417BarcodeDialogTexts = new String[5];
            this.pdf417BarcodeDialogTexts[0] = title;
            this.pdf417BarcodeDialogTexts[1] = message;

            try {
                // A negative time goes through the catch and is stored as "10": time -5 gives
                // "10", while time 15 gives "15".
                if (time < 0) throw new Exception();
                this.pdf417BarcodeDialogTexts[2] = String.valueOf(time);
            } catch (Exception e) {
                this.pdf417BarcodeDialogTexts[2] = "10";
            }

            this.pdf417BarcodeDialogTexts[3] = retryBtnText;
            this.pdf417BarcodeDialogTexts[4] = ignoreBtnText;
        }
    }

    public void setPdf417BarcodeImageDrawable(Drawable pdf417BarcodeImageDrawable) {
        this.pdf417BarcodeImageDrawable = pdf417BarcodeImageDrawable;
    }

    public void setFlashlightImageDrawable(Drawable flashlightOnImageDrawable, Drawable flashlightOffImageDrawable) {
        this.flashlightOnDrawable = flashlightOnImageDrawable;
        this.flashlightOffDrawable = flashlightOffImageDrawable;
    }

    /**
     * Each call replaces the context, host and license on the shared instance and starts a new
     * validation, even when the instance already exists.
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity, String cloudUrl, String license) {
        if (instance == null)
            instance = new NorrilinAndroidMobileSDKController();

        // Here we have to see if the user has a valid license or not
        instance.setContext(contextActivity);
        // callValidateLicenseKeyService, called just below, sets cloudUrl back to the default
        // host, so this value is replaced straight away.
        instance.cloudUrl = cloudUrl;
        instance.licenseKey = license;

        // Validate the license key with the web service
        instance.callValidateLicenseKeyService(license);

        return instance;
    }

    /**
     * Same as the overload above, but the host is whatever the validation call leaves in cloudUrl.
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity, String license) {
        if (instance == null)
            instance = new NorrilinAndroidMobileSDKController();

        // Here we have to see if the user has a valid license or not
        instance.setContext(contextActivity);
        instance.licenseKey = license;

        // Validate the license key with the web service
        instance.callValidateLicenseKeyService(license);
        return instance;
    }

    /**
     * Only creates the instance if needed and stores the context; no validation is started, so the
     * camera stays blocked until a license is validated some other way.
     */
    public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity) {
        if (instance == null)
            instance = new NorrilinAndroidMobileSDKController();

        instance.setContext(contextActivity);

        return instance;
    }


    /**
     * Usable only after an overload that takes an Activity has created the instance; otherwise it
     * throws IllegalStateException.
     */
    public static NorrilinAndroidMobileSDKController getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "You must call 'public static NorrilinMobileSdkController getInstance(Activity contextActivity)' first.");
        }

        return instance;
    }

    /**
     * Validation starts first; the camera parameters and showCameraAfterValidation are stored
     * afterwards, and onValidationResult opens the camera only when the result takes its success
     * path.
     */
    public static NorrilinAndroidMobileSDKController getInstanceAndShowCameraInterface(Activity contextActivity, String licenseKey,
                                                                                     Activity activity, int cardType, int region, boolean isBarcodeSide) {
        if (instance == null)
            instance = new NorrilinAndroidMobileSDKController();

        // We need to see if the user has a valid license or not
        instance.setContext(contextActivity);
        instance.licenseKey = licenseKey;

        // Validate the license key with the web service
        instance.callValidateLicenseKeyService(licenseKey);

        // The camera is shown once the validation has finished
        instance.region = region;
        instance.cardType = cardType;
        instance.activity = activity;
        instance.barcodeSide = isBarcodeSide;
        // Read and cleared in onValidationResult; if validation fails, the flag stays set, and the
        // next successful validation opens the camera.
        instance.showCameraAfterValidation = true;

        return instance;
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public void setShowStatusBar(boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
    }

    public void setShowActionBar(boolean showActionBar) {
        this.showActionBar = showActionBar;
    }

    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    /**
     * Margins are passed in the order left, top, right, bottom, and setting the text also turns
     * the watermark on.
     */
    public void setWatermarkText(String watermarkText, int left, int top, int right, int bottom) {
        this.watermarkText = watermarkText;
        this.watermarkMarginLeft = left;
        this.watermarkMarginTop = top;
        this.watermarkMarginRight = right;
        this.watermarkMarginBottom = bottom;
        this.showWatermark = true;
    }

    public void setFlashlight(boolean showFlashlight) {
        this.showFlashlight = showFlashlight;
    }

    /**
     * Same left, top, right, bottom order as setWatermarkText; setting the margins also turns the
     * flashlight button on.
     */
    public void setFlashlight(int left, int top, int right, int bottom) {
        this.flashlightMarginLeft = left;
        this.flashlightMarginTop = top;
        this.flashlightMarginRight = right;
        this.flashlightMarginBottom = bottom;
        this.showFlashlight = true;
    }

    public void setCropBarcode(boolean canCropBarcode) {
        this.canCropBarcode = canCropBarcode;
    }

    /**
     * Setting the key always starts a new validation, which also puts cloudUrl back to the default
     * host.
     */
    public void setLicensekey(String licensekey) {
        this.licenseKey = licensekey;

        // Here we have to see if the user has a valid license or not
        callValidateLicenseKeyService(licenseKey);
    }

    public void setWebServiceListener(WebServiceListener listener) {
        this.webServiceListener = listener;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public CardCroppingListener getCardCroppingListener() {
        return cardCroppingListener;
    }

    public void setCardCroppingListener(CardCroppingListener norrilinCardCroppingListener) {
        this.cardCroppingListener = norrilinCardCroppingListener;
    }

    /**
     * The four state getters read the task states kept in AppContext, which the request methods
     * set to RUNNING and their result callbacks set to FINISHED.
     */
    public TaskState getValidationState() {
        return AppContext.getInstance().getValidationState();
    }

    public TaskState getActivationState() {
        return AppContext.getInstance().getActivationState();
    }

    public TaskState getCroppingState() {
        return AppContext.getInstance().getCroppingState();
    }

    public TaskState getCardProcessingState() {
        return AppContext.getInstance().getCardProcessingState();
    }

    /**
     * Sets all four task states back to NEVER_STARTED, for example before a fresh run.
     */
    public synchronized void reinitTaskStates() {
        AppContext.getInstance().setValidationState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setActivationState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setCroppingState(TaskState.NEVER_STARTED);
        AppContext.getInstance().setCardProcessingState(TaskState.NEVER_STARTED);
    }

    /**
     * Each call builds a new InitialDescriptor, replacing any earlier one.
     */
    public void setInitialMessageDescriptor(Integer idLayout) {
        this.initialDescriptor = new InitialDescriptor();
        this.initialDescriptor.setIdLayout(idLayout);
    }

    /**
     * Color parts are boxed into the map under fixed keys, which readers of getInitialMessage must
     * use.
     */
    public void setInitialMessageDescriptor(String initialMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha) {
        this.initialMessageValues.put("initialMessage", initialMessage);
        this.initialMessageValues.put("backgroundColorRed", backgroundColorRed);
        this.initialMessageValues.put("backgroundColorGreen", backgroundColorGreen);
        this.initialMessageValues.put("backgroundColorBlue", backgroundColorBlue);
        this.initialMessageValues.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    /**
     * Each call builds a new FinalDescriptor, replacing any earlier one.
     */
    public void setFinalMessageDescriptor(Integer idLayout) {
        this.finalDescriptor = new FinalDescriptor();
        this.finalDescriptor.setIdLayout(idLayout);
    }

    /**
     * Uses the same color keys as the initial message, but the text goes under "finalMessage".
     */
    public void setFinalMessageDescriptor(String finalMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha) {
        this.finalMessageValues.put("finalMessage", finalMessage);
        this.finalMessageValues.put("backgroundColorRed", backgroundColorRed);
        this.finalMessageValues.put("backgroundColorGreen", backgroundColorGreen);
        this.finalMessageValues.put("backgroundColorBlue", backgroundColorBlue);
        this.finalMessageValues.put("backgroundColorAlpha", backgroundColorAlpha);
    }

    public InitialDescriptor getInitialDescriptor() {
        return initialDescriptor;
    }

    public Map getInitialMessage() {
        return this.initialMessageValues;
    }

    public FinalDescriptor getFinalDescriptor() {
        return finalDescriptor;
    }

    public Map getFinalMessage() {
        return this.finalMessageValues;
    }

    /**
     * Checks the inputs, builds the processing URL from options, then starts an
     * HttpProcessImageRequestTask on the UI thread of implementedActivity; the answer reaches
     * onProcessImageResult, which calls the listener.
     */
    public synchronized void callProcessImageServices(final Bitmap frontImage,
                                                      final Bitmap backImage, final String pdf417, final Activity implementedActivity,
                                                      ProcessImageRequestOptions options) {
        // A running call is only logged; the new call still goes on and resets the state to
        // RUNNING.
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCardProcessingState())) {
            Log.v("Alert", "You already have a processing call in progress.");
        }

        // Lock the running task
        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);
        // The card type from options replaces the stored one, so parsing in onProcessImageResult
        // follows this request.
        cardType = options.norrilinCardType;

        // Use the default host if not set
        if (cloudUrl == null) {
            // Only null is replaced here; an empty host is kept, while
            // callActivateLicenseKeyService uses TextUtils.isEmpty.
            cloudUrl = "cloud.northwind.example";
        }

        // Check the input images
        CodeMessageValue error = new CodeMessageValue("", 200);
        // A missing front image ends the call: the state becomes FINISHED and the listener gets
        // null with code 2, so a new call can start.
        if (frontImage == null) {
            error.code = 2;
            error.message = "Failed to process card because a front image was not provided.";
            AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
            if (webServiceListener != null) {
                webServiceListener.processImageServiceCompleted(null, error.code, error.message);
            }
            return;
        }

        // A back image or PDF417 string is needed only for cardType 0; for types 1 and 2 a null
        // back image is allowed.
        if (backImage == null && pdf417 == null && cardType == 0) {
            error.code = 2;
            error.message = "Failed to process card because a back image or PDF417 string was not provided.";
            AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
            if (webServiceListener != null) {
                webServiceListener.processImageServiceCompleted(null, error.code, error.message);
            }
            return;
        }

        String webUrl = "";
        switch (cardType) {
            case 0:
                this.region = options.iRegion;

                // Region 0 always uses ProcessDLDuplexBS, and region 1 does only when a PDF417
                // string is given; for example, region 1 without a string, or region 2, falls to
                // ProcessDLDuplex.
                if (0 == this.region ||
                        (1 == this.region && pdf417 != null)) {
                    // Path segments follow the fixed order region, autoDetectState, stateID,
                    // faceDetec, signDetec, reformatImage, reformatImageColor, DPI, imageSource,
                    // which the endpoint reads by position.
                    webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                            + "CardProcessor" + "/" + "ProcessDLDuplexBS" +
                            "/" + options.iRegion + "/" + options.autoDetectState + "/" + options.stateID +
                            "/" + options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage +
                            "/" + options.reformatImageColor + "/" + options.DPI + "/" + options.imageSource;
                } else {
                    webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                            + "CardProcessor" + "/" + "ProcessDLDuplex" +
                            "/" + options.iRegion + "/" + options.autoDetectState + "/" + options.stateID +
                            "/" + options.faceDetec + "/" + options.signDetec + "/" + options.reformatImage +
                            "/" + options.reformatImageColor + "/" + options.DPI + "/" + options.imageSource;
                }
                break;

            case 1:
                // The medical card path uses only reformatImage, reformatImageColor, DPI and
                // cropImage, in that order.
                webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                        + "CardProcessor" + "/" + "ProcessMedInsuranceCard" +
                        "/" + options.reformatImage + "/" + options.reformatImageColor + "/" + options.DPI + "/" + options.cropImage;
                break;

            case 2:
                // The passport path adds faceDetec and signDetec in front of the medical card
                // segments.
                webUrl = "https://" + cloudUrl + "/" + "CSSNService" + "/"
                        + "CardProcessor" + "/" + "ProcessPassport" +
                        "/" + options.faceDetec + "/" + options.signDetec
                        + "/" + options.reformatImage + "/" + options.reformatImageColor + "/"
                        + options.DPI + "/" + options.cropImage;
                break;

            default:
                // The state set to RUNNING above is not reset on this path.
                throw new IllegalArgumentException(
                        "The options.NorrilinCardType can not be processed. This method is wrong implemented or you passed wrong values.");
        }

        URI uri = null;
        try {
            uri = new URI(webUrl);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "Error while parsing url in for the webservice", e);
        }

        // toASCIIString escapes any non-ASCII characters so that the request gets a plain ASCII
        // URL.
        final String uriRequest = uri.toASCIIString();

        // Execute processing
        implementedActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request takes the field region, which this method set only for cardType 0;
                // other types send whatever region was stored before.
                HttpProcessImageRequestTask request = new HttpProcessImageRequestTask(
                        implementedActivity.getApplicationContext(), frontImage,
                        backImage, cardType, region, licenseKey, pdf417);
                request.setListener(new NetworkListener() {
                    @Override
                    public void onResult(String result, int code) {
                        // Sends the result back into the controller so the processing state is set
                        // to FINISHED before the listener runs.
                        onProcessImageResult(result, code);
                    }
                });
                request.execute(uriRequest);
            }
        });
    }


    /*
     * Activates the given license key with the web service.
     */
    public synchronized void callActivateLicenseKeyService(final String licenseKey) {
        // As in the other request methods, a running call is only logged and the new call goes on.
        if (TaskState.RUNNING.equals(AppContext.getInstance().getActivationState())) {
            Log.v("Alert", "You already have a activation call in progress.");
        }

        // Use the default host if not set
        if (TextUtils.isEmpty(cloudUrl)) {
            cloudUrl = "cloud.northwind.example";
        }

        // Lock the running task
        AppContext.getInstance().setActivationState(TaskState.RUNNING);
        // Needs context from an earlier getInstance call; the request is built and started on that
        // Activity's UI thread.
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpActivateLicenseRequestTask request = new HttpActivateLicenseRequestTask(
                        getContext().getApplicationContext());
                request.setCloudAddress(cloudUrl);
                request.setLicenceKey(licenseKey);
                request.setListener(new NetworkListener() {
                    @Override
                    public void onResult(String result, int code) {
                        onActivationResult(result, code);
                    }
                });
                request.execute();
            }
        });
    }

    /**
     * Unlike activation, this builds and starts the task on the calling thread, and it always uses
     * the default host, whatever was set before.
     */
    public synchronized void callValidateLicenseKeyService(String licensekey) {
        if (TaskState.RUNNING.equals(AppContext.getInstance().getValidationState())) {
            Log.v("Alert", "You already have a validation call in progress.");
        }

        // Lock the running task
        AppContext.getInstance().setValidationState(TaskState.RUNNING);

        // Validation always uses the default host
        cloudUrl = "cloud.northwind.example";
        licenseKey = licensekey;

        // The task gets the stored Activity itself, not its application context.
        HttpValidateLicenseRequestTask httpValidateLicenseRequestTask = new HttpValidateLicenseRequestTask(context);
        httpValidateLicenseRequestTask.setCloudAddress(cloudUrl);
        httpValidateLicenseRequestTask.setLicenceKey(licenseKey);
        httpValidateLicenseRequestTask.setListener(new NetworkListener() {
            @Override
            public void onResult(String result, int code) {
                // The result sets licenseDetails, which the camera launch path then checks.
                onValidationResult(result, code);
            }
        });
        httpValidateLicenseRequestTask.execute();
    }

    /**
     * cardType 0 opens the PDF417 camera only for region 0 or 1 with barcodeSide set, and
     * otherwise the manual camera; type 1 opens the manual camera, type 2 the auto-detect camera,
     * and any other value opens nothing.
     */
    private synchronized void launchCameraInterface() throws ConnectionException, AuthorizationException {
        switch (cardType) {
            case 0:
                if ((region == 0 || region == 1) && barcodeSide) {
                    startPdf417Camera(activity);
                } else {
                    startManualCamera(activity, cardType);
                }
                break;

            case 1:
                startManualCamera(activity, cardType);
                break;

            case 2:
                startAutoDetectCamera(activity, cardType);
                break;
        }
    }

    /**
     * Stores the parameters first, because launchCameraInterface and the start methods read only
     * the fields.
     */
    public synchronized void showCameraInterface(Activity activity, int cardType, int region, boolean isBarcodeSide) throws ConnectionException, AuthorizationException {
        this.region = region;
        this.cardType = cardType;
        this.activity = activity;
        this.barcodeSide = isBarcodeSide;

        launchCameraInterface();
    }

    /**
     * Opens the auto-detect screen with request code 101 after the license and connection checks;
     * a failed check throws before the cropping state changes.
     */
    private synchronized void startAutoDetectCamera(Activity activity, int cardType)
            throws AuthorizationException, ConnectionException {
        verifyLicenseAndConnection();
        // A running crop is only logged; the state is set to RUNNING again and a new screen is
        // started.
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
            Log.v("Alert", "You already have a cropping in progress.");
        }

        // Lock the running task
        AppContext.getInstance().setCroppingState(TaskState.RUNNING);

        Intent mIntent = new Intent(activity, CameraCardDetectAuto.class);
        mIntent.putExtra("cardType", cardType);
        mIntent.putExtra("showWatermark", showWatermark);
        mIntent.putExtra("FLASHLIGHT", showFlashlight);
        mIntent.putExtra("showStatusBar", showStatusBar);
        mIntent.putExtra("showActionBar", showActionBar);

        // Drawables go to the screens through Utils, not through intent extras.
        Utils.setDrawableFlashlightOn(flashlightOnDrawable);
        Utils.setDrawableFlashlightOff(flashlightOffDrawable);

        activity.startActivityForResult(mIntent, 101);
    }

    /**
     * Same flow as the auto-detect start, but it also sends barcodeSide, width and height and
     * opens the manual detection screen under request code 101.
     */
    private synchronized void startManualCamera(Activity activity, int cardType) throws AuthorizationException,
            ConnectionException {
        verifyLicenseAndConnection();
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
            Log.v("Alert", "You already have a cropping in progress.");
        }

        // Lock the running task
        AppContext.getInstance().setCroppingState(TaskState.RUNNING);

        Intent mIntent = new Intent(activity, CameraCardDetectManual.class);
        mIntent.putExtra("cardType", cardType);
        mIntent.putExtra("isBarcodeSide", barcodeSide);
        mIntent.putExtra("width", width);
        mIntent.putExtra("height", height);
        mIntent.putExtra("showWatermark", showWatermark);
        mIntent.putExtra("FLASHLIGHT", showFlashlight);
        mIntent.putExtra("showStatusBar", showStatusBar);
        mIntent.putExtra("showActionBar", showActionBar);

        Utils.setDrawableFlashlightOn(flashlightOnDrawable);
        Utils.setDrawableFlashlightOff(flashlightOffDrawable);

        activity.startActivityForResult(mIntent, 101);
    }

    /**
     * Opens the barcode screen under request code 102, which lets the calling activity tell its
     * result apart from the 101 card screens; this start leaves the cropping state as it is.
     */
    private synchronized void startPdf417Camera(Activity activity) throws AuthorizationException, ConnectionException {
        verifyLicenseAndConnection();
        if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
            Log.v("Alert", "You already have a cropping in progress.");
        }

        // The intent is built from the stored context, but it is started from the activity
        // parameter.
        Intent mIntent = new Intent(context, CameraPDF417.class);

        Utils.setDrawableFlashlightOn(flashlightOnDrawable);
        Utils.setDrawableFlashlightOff(flashlightOffDrawable);
        Utils.setDrawablePDF417(pdf417BarcodeImageDrawable);

        mIntent.putExtra("FLASHLIGHT", showFlashlight);
        mIntent.putExtra("WATERMARK", showWatermark);
        // May be null if the dialog texts were never set or were rejected by the setter.
        mIntent.putExtra("PDF417BARCODEDIALOG", getPdf417BarcodeDialogTexts());
        mIntent.putExtra("canCropBarcode", canCropBarcode);
        mIntent.putExtra("showStatusBar", showStatusBar);
        mIntent.putExtra("showActionBar", showActionBar);
        mIntent.putExtra("EXTRAS_LICENSE_KEY", "YOUR-BARCODE-LICENSE-KEY");
        mIntent.putExtra("EXTRAS_LICENSEE", "YOUR-LICENSEE");
        // Allowing a null quiet zone lets the PDF417 recognizer accept barcodes that have no blank
        // margin around them; the settings go to the screen as a one-element array.
        Pdf417RecognizerSettings pdf417RecognizerSettings = new Pdf417RecognizerSettings();
        pdf417RecognizerSettings.setNullQuietZoneAllowed(true);
        mIntent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", new RecognizerSettings[]{pdf417RecognizerSettings});

        activity.startActivityForResult(mIntent, 102);
    }

    private String[] getPdf417BarcodeDialogTexts() {
        return pdf417BarcodeDialogTexts;
    }

    protected Activity getContext() {
        return context;
    }

    protected void setContext(Activity context) {
        this.context = context;
    }

    public String getWatermarkText() {
        return this.watermarkText;
    }

    public int getWatermarkMarginLeft() {
        return this.watermarkMarginLeft;
    }

    public int getWatermarkMarginTop() {
        return this.watermarkMarginTop;
    }

    public int getWatermarkMarginRight() {
        return this.watermarkMarginRight;
    }

    public int getWatermarkMarginBottom() {
        return this.watermarkMarginBottom;
    }

    public int getFlashlightMarginLeft() {
        return this.flashlightMarginLeft;
    }

    public int getFlashlightMarginTop() {
        return this.flashlightMarginTop;
    }

    public int getFlashlightMarginRight() {
        return this.flashlightMarginRight;
    }

    public int getFlashlightMarginBottom() {
        return this.flashlightMarginBottom;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }


    /**
     * Sets the processing state to FINISHED first, then turns the answer into a card object or an
     * error code for the listener.
     */
    private void onProcessImageResult(String result, int code) {
        AppContext.getInstance().setCardProcessingState(TaskState.FINISHED);
        try {
            if (webServiceListener != null) {
                CodeMessageValue error = new CodeMessageValue("", 200);
                // A null body, for example when the request failed, is reported as code 4 with no
                // message.
                if (result == null) {
                    error.code = 4;
                    error.message = null;
                } else {
                    // isFailureCode returns true for every code except 0, 3, 4 and 5, so a code
                    // such as 200 comes here and the body is parsed.
                    if (isFailureCode(code)) {
                        // A null result from parseWebResponse means no error field was negative,
                        // so the body is read as a card of the current type and reported with code
                        // 200.
                        error = parseWebResponse(result);
                        if (error == null) {
                            switch (cardType) {
                                case 0:
                                    DriversLicenseCard licenseCard = DriversLicenseCard.licenseCardWithJson(result, this.region);
                                    webServiceListener.processImageServiceCompleted(licenseCard, 200, "");
                                    return;

                                case 1:
                                    MedicalCard medicalCard = MedicalCard.NorrilinMedicalCardWithJson(result);
                                    webServiceListener.processImageServiceCompleted(medicalCard, 200, "");
                                    return;

                                case 2:
                                    PassportCard passportCard = PassportCard.NorrilinPassportCardWithJson(result);
                                    webServiceListener.processImageServiceCompleted(passportCard, 200, "");
                                    return;

                                default:
                                    // Any other cardType ends in the catch below and is reported
                                    // as code 4.
                                    throw new IllegalStateException(
                                            "This method is wrong implemented or the current cardType is not valid.");
                            }
                        }
                    } else {
                        // Codes 0, 3, 4 and 5 are passed on as they are, with no message.
                        error.code = code;
                        error.message = null;
                    }
                }

                webServiceListener.processImageServiceCompleted(null, error.code, error.message);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            // Any exception from parsing or from the card factories is reported as code 4; the
            // listener is called without a null check here.
            webServiceListener.processImageServiceCompleted(null, 4, null);
        }
    }

    /**
     * Sets the activation state to FINISHED first; the listener gets the parsed details and the
     * transport code, or null details with the body as message.
     */
    private void onActivationResult(String result, int code) {
        AppContext.getInstance().setActivationState(TaskState.FINISHED);
        try {
            LicenseActivationDetails activationDetails = null;
            // The error starts with the transport code, so a parsed success reports that code, for
            // example 200, with an empty message.
            CodeMessageValue error = new CodeMessageValue("", code);
            if (result == null) {
                error.code = 4;
                error.message = null;
            } else {
                if (isFailureCode(code)) {
                    // A missing key in the body throws JSONException, which is only logged, so the
                    // listener is not called for such a body.
                    JSONObject response = new JSONObject(result);
                    activationDetails = new LicenseActivationDetails();
                    activationDetails.setIsLicenseKeyActivatedDescription(response.getString("IsLicenseKeyActivatedDesc"));
                    activationDetails.setWebResponseDescription(response.getString("WebResponseDescription"));
                    activationDetails.setWebResponseCode(response.getInt("WebResponseCode"));
                    activationDetails.setIsLicenseKeyActivated(response.getBoolean("IsLicenseKeyActivated"));
                } else {
                    error.message = result;
                }
            }

            if (webServiceListener != null) {
                webServiceListener.activateLicenseKeyCompleted(activationDetails, error.code, error.message);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Records the call and the raw result through Utils.appendLog before the state changes.
     */
    private void onValidationResult(String result, int code) {
        Utils.appendLog(LOG_TAG, "public void validateLicenseKeyCompleted(String result, int code)");
        Utils.appendLog(LOG_TAG, "result=" + result);

        AppContext.getInstance().setValidationState(TaskState.FINISHED);
        try {
            // Clearing first makes every path that does not parse a full body leave the license
            // unusable for the camera checks.
            licenseDetails = null;
            CodeMessageValue error = new CodeMessageValue("", code);
            if (result == null) {
                error.message = result;
                error.code = 4;
            } else {
                // Success
                if (isFailureCode(code)) {
                    JSONObject resultJsonObject = new JSONObject(result);
                    licenseDetails = new LicenseDetails();
                    licenseDetails.setAccountStatus(resultJsonObject.getBoolean("AccountStatus"));
                    licenseDetails.setAddressVerification(resultJsonObject.getBoolean("AddressVerification"));
                    licenseDetails.setBarcodeAllowed(resultJsonObject.getBoolean("BarcodeAllowed"));
                    licenseDetails.setBarcodeProcesses(resultJsonObject.getString("BarcodeProcesses"));
                    licenseDetails.setCompanyName(resultJsonObject.getString("CompanyName"));
                    licenseDetails.setCustomerName(resultJsonObject.getString("CustomerName"));
                    licenseDetails.setDriversLicenseAllowed(resultJsonObject.getBoolean("DriversLicenseAllowed"));
                    licenseDetails.setDriversLicenseProcesses(resultJsonObject.getString("DriversLicenseProcesses"));
                    licenseDetails.setEmail(resultJsonObject.getString("Email"));
                    licenseDetails.setInsuranceAllowed(resultJsonObject.getBoolean("InsuranceAllowed"));
                    licenseDetails.setInsuranceProcesses(resultJsonObject.getString("InsuranceProcesses"));
                    licenseDetails.setLicenseKeyActivated(resultJsonObject.getBoolean("IsLicenseKeyActivated"));
                    licenseDetails.setPassportAllowed(resultJsonObject.getBoolean("PassportAllowed"));
                    licenseDetails.setPassportProcesses(resultJsonObject.getString("PassportProcesses"));
                    licenseDetails.setResponseCodeAuthorization(resultJsonObject.getString("ResponseCodeAuthorization"));
                    licenseDetails.setResponseMessageAuthorization(resultJsonObject.getString("ResponseMessageAuthorization"));
                    licenseDetails.setSoftwareProvider(resultJsonObject.getString("SoftwareProvider"));
                    licenseDetails.setWebResponseCode(resultJsonObject.getString("WebResponseCode"));
                    licenseDetails.setWebResponseDescription(resultJsonObject.getString("WebResponseDescription"));

                    // The flag is cleared before launching, so an exception from the launch, which
                    // is only printed, does not cause a second attempt.
                    if (showCameraAfterValidation) {
                        showCameraAfterValidation = false;
                        try {
                            launchCameraInterface();
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        } catch (AuthorizationException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Codes 0, 3, 4 and 5 keep the body as the error message.
                    error.message = result;
                    error.code = code;
                }
            }

            if (webServiceListener != null) {
                // LicenseDetails.Factory.create gets licenseDetails, which is null on every path
                // but a parsed success.
                webServiceListener.validateLicenseKeyCompleted(
                        LicenseDetails.Factory.create(licenseDetails), error.code, error.message);
            }
        } catch (JSONException e) {
            // The validation state was set to FINISHED before this point; the listener is not
            // called, and the exception goes on to whoever ran the callback.
            licenseDetails = null;
            throw new IllegalStateException(
                    "Error parsing the response from web server.", e);
        }

    }

    /**
     * Checks run in a fixed order and the first failure throws: network, then authorization code,
     * then activation, then account status. For example, details with ResponseCodeAuthorization
     * "0" and activation false give "License Key is not Activated".
     */
    private void verifyLicenseAndConnection() throws ConnectionException, AuthorizationException {
        // The network check is skipped when no context is stored; the license checks still apply.
        if (this.context != null && !Utils.isNetworkAvailable(this.context)) {
            String msg = "Internet connection appears to be offline. Please check your network settings.";
            Log.e(LOG_TAG, msg);
            throw new ConnectionException(msg);
        } else if (!isLicenseValid()) {
            String msg = "Invalid License Key";
            Log.e(LOG_TAG, msg);
            throw new AuthorizationException(msg);
        } else if (!isLicenseActivated()) {
            String msg = "License Key is not Activated";
            Log.e(LOG_TAG, msg);
            throw new AuthorizationException(msg);
        } else if (!isAccountEnabled()) {
            String msg = "Account disabled. Please contact Northwind Labs.";
            Log.e(LOG_TAG, msg);
            throw new AuthorizationException(msg);
        }
    }


    /**
     * No validation details means a disabled account.
     */
    private boolean isAccountEnabled() {
        return this.licenseDetails != null
                && this.licenseDetails.accountStatus();
    }

    /**
     * Returns null when no checked code is negative and a CodeMessageValue otherwise; the codes
     * used are 1 authorization, 2 processing, 6 auto-detect state, 7 web response, and 4 when the
     * body cannot be parsed.
     */
    private CodeMessageValue parseWebResponse(String response) {
        JSONObject jsonResponse = null;
        try {
            jsonResponse = new JSONObject(response);

            if (cardType == 0) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                int intNumberResponseCodeAuthorization = 0;
                // A field left empty is not parsed and keeps 0, which passes the "< 0" checks
                // below.
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }

                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                int intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }

                // Barcode regions check only the barcode code; the other regions check the state
                // code and then the auto-detect code, each before the shared authorization and web
                // response checks.
                if (this.region == 0 || this.region == 1) {
                    String numberResponseCodeProcBarcode = jsonResponse.getString("ResponseCodeProcBarcode");
                    int intNumberResponseCodeProcBarcode = 0;
                    if (!numberResponseCodeProcBarcode.isEmpty()) {
                        intNumberResponseCodeProcBarcode = Integer.parseInt(numberResponseCodeProcBarcode);
                    }

                    // A negative barcode code, for example "-3", returns code 2 with the raw code
                    // text "-3" as its message, not a description field.
                    if (intNumberResponseCodeProcBarcode < 0) {
                        return new CodeMessageValue(
                                jsonResponse.getString("ResponseCodeProcBarcode"), 2);
                    }
                } else {
                    String numberResponseCodeProcState = jsonResponse.getString("ResponseCodeProcState");
                    int intNumberResponseCodeProcState = 0;
                    if (!numberResponseCodeProcState.isEmpty()) {
                        intNumberResponseCodeProcState = Integer.parseInt(numberResponseCodeProcState);
                    }

                    if (intNumberResponseCodeProcState < 0) {
                        return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcStateDesc"),
                                2);
                    }

                    String numberResponseCodeAutoDetectState = jsonResponse.getString("ResponseCodeAutoDetectState");
                    int intNumberResponseCodeAutoDetectState = 0;
                    if (!numberResponseCodeAutoDetectState.isEmpty()) {
                        intNumberResponseCodeAutoDetectState = Integer.parseInt(numberResponseCodeAutoDetectState);
                    }

                    if (intNumberResponseCodeAutoDetectState < 0) {
                        return new CodeMessageValue(
                                jsonResponse.getString("ResponseCodeAutoDetectStateDesc"), 6);
                    }
                }

                // Authorization is checked before the web response code, so when both fail the
                // listener sees code 1.
                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), 1);
                } else if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"),
                            7);
                }
            } else if (cardType == 1) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                int intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }

                String numberResponseCodeProcMedicalCard = jsonResponse.getString("ResponseCodeProcMedicalCard");
                int intNumberResponseCodeProcMedicalCard = 0;
                if (!numberResponseCodeProcMedicalCard.isEmpty()) {
                    intNumberResponseCodeProcMedicalCard = Integer.parseInt(numberResponseCodeProcMedicalCard);
                }

                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                int intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }

                // Medical card order: authorization, then medical card processing, then web
                // response code.
                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"),
                            1);
                } else if (intNumberResponseCodeProcMedicalCard < 0) {
                    return new CodeMessageValue(
                            jsonResponse.getString("ResponseCodeProcMedicalCardDesc"),
                            2);
                } else if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"),
                            7);
                }
            } else if (cardType == 2) {
                String numberResponseCodeAuthorization = jsonResponse.getString("ResponseCodeAuthorization");
                int intNumberResponseCodeAuthorization = 0;
                if (!numberResponseCodeAuthorization.isEmpty()) {
                    intNumberResponseCodeAuthorization = Integer.parseInt(numberResponseCodeAuthorization);
                }

                String numberResponseCodeProcPassport = jsonResponse.getString("ResponseCodeProcPassport");
                int intNumberResponseCodeProcPassport = 0;
                if (!numberResponseCodeProcPassport.isEmpty()) {
                    intNumberResponseCodeProcPassport = Integer.parseInt(numberResponseCodeProcPassport);
                }

                String numberWebResponseCode = jsonResponse.getString("WebResponseCode");
                int intNumberWebResponseCode = 0;
                if (!numberWebResponseCode.isEmpty()) {
                    intNumberWebResponseCode = Integer.parseInt(numberWebResponseCode);
                }

                // Passport order: authorization, then passport processing, then web response code.
                if (intNumberResponseCodeAuthorization < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"),
                            1);
                } else if (intNumberResponseCodeProcPassport < 0) {
                    return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcPassportDesc"),
                            2);
                } else if (intNumberWebResponseCode < 1) {
                    return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"),
                            7);
                }
            }

            // Any cardType other than 0, 1 or 2 also reaches this null, which the caller reads as
            // success.
            return null;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return new CodeMessageValue(null, 4);
    }

    /**
     * Returns false for codes 0, 3, 4 and 5 and true for all others; every caller parses the body
     * only when this returns true.
     */
    private boolean isFailureCode(int code) {
        boolean retVal = false;

        switch (code) {
            case 0:
            case 3:
            case 4:
            case 5:
                retVal = false;
                break;

            default:
                retVal = true;
                break;
        }

        return retVal;
    }

    /**
     * The authorization code is read as a float and must be at least 0: "0" passes, "-1" fails,
     * and a non-numeric value counts as invalid.
     */
    private boolean isLicenseValid() {
        boolean retVal = false;
        try {
            retVal = licenseDetails == null ? false : Float.parseFloat(licenseDetails.getResponseCodeAuthorization()) >= 0;
        } catch (NumberFormatException e) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Without validation details the license counts as not activated.
     */
    private boolean isLicenseActivated() {
        return licenseDetails == null ? false : licenseDetails.isLicenseKeyActivated();
    }

    /**
     * Mutable code and message pair shared by the response handlers; callers start it at 200 or at
     * the transport code and change the fields as they find errors.
     */
    private static class CodeMessageValue {
        public String message = "";
        public int code = 0;

        public CodeMessageValue() {
        }

        public CodeMessageValue(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }
}
