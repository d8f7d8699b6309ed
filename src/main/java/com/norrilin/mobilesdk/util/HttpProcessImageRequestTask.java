/*
 * Uploads photos of a card's sides, and for some card kinds a barcode string, as an HTTP POST to
 * uri[0] on a background thread. The result text or an error token is then handed, with a result
 * code, to a NetworkListener. Each bitmap is JPEG-compressed at quality 75 into a fixed file in
 * the app's cache directory. Those files are then attached to the request in a layout chosen by
 * cardType and cardRegion. Result codes are 200 for success, 0 for no network, 5 when the server
 * answers 408, and 4 for any other status or a caught I/O or protocol exception.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

import com.norrilin.mobilesdk.util.HttpRequestTask.NetworkListener;

public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {
    private final static String TAG = HttpProcessImageRequestTask.class
            .getName();

    private Bitmap frontImage;
    private Bitmap backImage;
    private String barcodeString;
    private int cardType;
    private String licenseKey;
    private int cardRegion;
    private Context context;
    /**
     * This keeps 200 unless the background step hits a failure branch. deliverResult reads it
     * after the background work ends.
     */
    private int resultCode = 200;

    protected NetworkListener listener;

    /**
     * pdf417 is the barcode text. When cardType is 0 and cardRegion is 0 or 1, it must not be
     * null, because isEmpty is called on it.
     */
    public HttpProcessImageRequestTask(Context contextParam, Bitmap frontImageParam, Bitmap backImageParam, int cardTypeParam, int cardRegionParam,
                                       String licenseKeyParam, String pdf417) {
        this.context = contextParam;
        this.frontImage = frontImageParam;
        this.backImage = backImageParam;
        this.cardType = cardTypeParam;
        this.cardRegion = cardRegionParam;
        this.licenseKey = licenseKeyParam;
        this.barcodeString = pdf417;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... uri) {

        return processImages(uri);

    }

    /**
     * Only uri[0] is read, so at least one argument must be passed to execute.
     */
    protected String processImages(String... uri) {

        // Check if network connection is available
        if (!Utils.isNetworkAvailable(context)) {
            resultCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpClient httpclient = HttpClientFactory.getHttpClient();
        HttpResponse response;
        String responseString = null;
        try {

            // createNewFile returns false if the file already exists. The FileOutputStream opened
            // below truncates it, so earlier contents are replaced.
            File fileFrontSideOfCard = new File(context.getCacheDir(), "frontSideCardPhoto" + ".JPEG");
            fileFrontSideOfCard.createNewFile();
            ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
            // With no front image, zero bytes are written, leaving an empty file that is still
            // attached in the multipart branches.
            if (frontImage != null) {
                frontImage.compress(Bitmap.CompressFormat.JPEG, 75, bos1);
            }
            byte[] bitmapdata1 = bos1.toByteArray();

            File fileBackSideOfCard = new File(context.getCacheDir(), "backSideCardPhoto" + ".JPEG");
            fileBackSideOfCard.createNewFile();
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            // The back file is always created. It is attached only when backImage is non-null, and
            // the raw-stream branch never attaches it.
            if (backImage != null) {
                backImage.compress(Bitmap.CompressFormat.JPEG, 75, bos2);
            }
            byte[] bitmapdata2 = bos2.toByteArray();

            FileOutputStream fos1 = new FileOutputStream(fileFrontSideOfCard);
            fos1.write(bitmapdata1);
            fos1.close();


            FileOutputStream fos2 = new FileOutputStream(fileBackSideOfCard);
            fos2.write(bitmapdata2);
            fos2.close();

            HttpPost httpPost = new HttpPost(uri[0]);

            String authorizationValue = null;

            // Without a license key, authorizationValue stays null. The newline strip keeps the
            // encoded value on a single header line.
            if (licenseKey != null) {
                String licenseText = licenseKey;
                authorizationValue = "LicenseKey "
                        + Encoding.encode(licenseText.getBytes());
                authorizationValue = authorizationValue.replaceAll("\n", "");
            }

            // define headers
            String headerAccept = "*/*";
            String headerAuthorization = authorizationValue;
            String user_agent = "idScanGO/".concat(System.getProperty("http.agent"));
            String accept_encoding = "gzip, deflate";
            String accept_language = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, "+
                    "pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";

            httpPost.addHeader("Accept", headerAccept);
            httpPost.addHeader("Authorization", headerAuthorization);
            httpPost.addHeader("User-Agent", user_agent);
            httpPost.addHeader("Accept-Encoding", accept_encoding);
            httpPost.addHeader("Accept-Language", accept_language);

            // Card type 1 sends a multipart body: the front image as part "file", and the back
            // image as "file2" only if one was supplied.
            if (cardType == 1) {

                MultipartEntity multiPartEntity = new MultipartEntity();

                FileBody fileToUpload1 = new FileBody(fileFrontSideOfCard, "frontSideCardPhoto" + ".JPEG", "image/jpg", "UTF-8");
                FileBody fileToUpload2 = new FileBody(fileBackSideOfCard, "backSideCardPhoto" + ".JPEG", "image/jpg", "UTF-8");

                multiPartEntity.addPart("file", fileToUpload1);

                if (backImage != null) {
                    multiPartEntity.addPart("file2", fileToUpload2);
                }
                httpPost.setEntity(multiPartEntity);

            } else if (cardType == 0) {
                // Regions 0 and 1 send the barcode text along with the front image
                if (cardRegion != 0 && cardRegion != 1) {
                    // Regions other than 0 and 1 use the same layout as card type 1.
                    MultipartEntity multiPartEntity = new MultipartEntity();

                    FileBody fileToUpload1 = new FileBody(fileFrontSideOfCard, "frontSideCardPhoto" + ".JPEG", "image/jpg", "UTF-8");
                    FileBody fileToUpload2 = new FileBody(fileBackSideOfCard, "backSideCardPhoto" + ".JPEG", "image/jpg","UTF-8");

                    multiPartEntity.addPart("file", fileToUpload1);

                    if (backImage != null) {
                        multiPartEntity.addPart("file2", fileToUpload2);
                    }
                    httpPost.setEntity(multiPartEntity);
                } else {
                    // An empty barcode becomes "NA" so the text part is never empty. The field
                    // itself is changed, so a rerun of processImages would see "NA".
                    if (barcodeString.isEmpty()) {
                        barcodeString = "NA";
                    }
                    // The barcode text is written to its own cache file so it can be sent as a
                    // text/plain file part beside the front photo.
                    File filePDF417String = new File(context.getCacheDir(), "barcodeString" + ".txt");
                    filePDF417String.createNewFile();

                    FileOutputStream fosPDF417 = new FileOutputStream(filePDF417String);
                    fosPDF417.write(barcodeString.getBytes());
                    fosPDF417.close();

                    MultipartEntity multiPartEntity = new MultipartEntity();

                    // In this branch the front photo goes out under the file name "photo1.JPEG"
                    // instead of "frontSideCardPhoto.JPEG". There is no back image part.
                    FileBody fileToUpload1 = new FileBody(fileFrontSideOfCard, "photo1" + ".JPEG", "image/jpg", "UTF-8");
                    FileBody fileToUpload2 = new FileBody(filePDF417String, "barcodeString" + ".txt", "text/plain", "UTF-8");

                    multiPartEntity.addPart("file", fileToUpload1);
                    multiPartEntity.addPart("file2", fileToUpload2);

                    httpPost.setEntity(multiPartEntity);
                }
            } else {
                // Any other card type sends only the front JPEG as a raw chunked body. The length
                // of -1 marks it as unknown, so chunked transfer is used.
                InputStreamEntity reqEntity = new InputStreamEntity(new FileInputStream(fileFrontSideOfCard), -1);
                reqEntity.setChunked(true);
                httpPost.setEntity(reqEntity);
            }

            response = httpclient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();

            // The whole body is read before the status is checked, so error responses can be
            // logged as well.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            // The body is decoded with the platform default charset. It is returned only for
            // status 200.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                responseString = out.toString();
            } else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
                Log.v(TAG, "webservice call, request timed out.");
                resultCode = 5;
                return "CSSNProcessingErrorTimedOut";
            } else {
                Log.d(TAG, "failed: " + out.toString());
                resultCode = 4;
                return "CSSNProcessingErrorUnknown";
            }

        } catch (ClientProtocolException e) {
            Log.v(TAG, "failed: " + e.getMessage(), e);
            resultCode = 4;
            return e.getMessage();
        } catch (IOException e) {
            Log.v(TAG, "failed: " + e.getMessage(), e);
            resultCode = 4;
            return e.getMessage();
        }
        // Reached only after a 200 response.
        return responseString;
    }

    @Override
    protected void onPostExecute(String response) {
        deliverResult(response);
    }

    /**
     * The call comes from onPostExecute, so the listener runs on the UI thread with the same
     * resultCode that the background step left.
     */
    protected void deliverResult(String response) {
        super.onPostExecute(response);
        if (listener != null) {
            listener.onResult(response, resultCode);
        }
    }

}
