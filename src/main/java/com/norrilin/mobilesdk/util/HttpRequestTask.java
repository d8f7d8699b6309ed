/*
 * Sends one card image as an HTTP POST to uri[0] on a background thread, then reports the response
 * text or an error token, with a result code, to a NetworkListener. This file also defines that
 * listener interface and a connectivity check based on ConnectivityManager. The image is
 * JPEG-compressed at quality 75 twice, into two cache files. For card type 1 both files become
 * multipart parts; for any other type the first file is streamed raw. Failure codes are 0 for no
 * network, 5 for HTTP 408, and 4 for other statuses or caught exceptions.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class HttpRequestTask extends AsyncTask<String, String, String> {

    private Bitmap image;
    private int cardType;
    private String licenseKey;
    private Context context;
    /**
     * There is no initializer and no success branch assigns it, so a successful request reports
     * the int default of 0.
     */
    private int resultCode;

    public NetworkListener listener;

    public HttpRequestTask(Context contextParam, Bitmap imageParam, int cardTypeParam, String licenseKeyParam) {
        this.context = contextParam;
        this.image = imageParam;
        this.cardType = cardTypeParam;
        this.licenseKey = licenseKeyParam;
    }

    @Override
    protected String doInBackground(String... uri) {

        return sendRequest(uri);

    }

    /**
     * Only uri[0] is read, so execute needs at least one argument.
     */
    protected String sendRequest(String... uri) {

        // Check if network connection is available
        if (!isNetworkAvailable(context)) {
            resultCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpClient httpclient = HttpClientFactory.getHttpClient();
        HttpResponse response;
        String responseString = null;
        try {

            // Both cache files use fixed names without an extension. Each run overwrites the
            // previous contents.
            File file1 = new File(context.getCacheDir(), "File1");
            file1.createNewFile();
            ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
            // image must be non-null. It is compressed twice with the same settings, so File1 and
            // File2 hold the same JPEG bytes.
            image.compress(Bitmap.CompressFormat.JPEG, 75, bos1);
            byte[] bitmapdata1 = bos1.toByteArray();

            File file2 = new File(context.getCacheDir(), "File2");
            file2.createNewFile();
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 75, bos2);
            byte[] bitmapdata2 = bos2.toByteArray();

            FileOutputStream fos1 = new FileOutputStream(file1);
            fos1.write(bitmapdata1);
            fos1.close();

            FileOutputStream fos2 = new FileOutputStream(file2);
            fos2.write(bitmapdata2);
            fos2.close();

            HttpPost httpPost = new HttpPost(uri[0]);

            // If licenseKey is null, authorizationValue stays null. Otherwise the encoded key has
            // newlines removed so it fits on one header line.
            String authorizationValue = null;

            if (licenseKey != null) {
                String licenseText = licenseKey;
                authorizationValue = "LicenseKey "
                        + Encoding.encode(licenseText.getBytes());
                authorizationValue = authorizationValue.replaceAll("\n", "");
            }

            // These header values are fixed for every request, whatever body type is chosen below.
            String headerContentType = "application/octet-stream; charset=utf-8;";
            String headerAccept = "application/json";
            String Accept_Encoding = "gzip, deflate";
            String Accept_Language = "es-es";
            String user_agent = System.getProperty("http.agent");
            String ua1 = "idScanGO/".concat(user_agent);

            httpPost.addHeader("Content-Type", headerContentType);
            httpPost.addHeader("Accept", headerAccept);
            httpPost.addHeader("Authorization", authorizationValue);
            httpPost.addHeader("User-Agent", ua1);
            httpPost.addHeader("Accept-Encoding", Accept_Encoding);
            httpPost.addHeader("Accept-Language", Accept_Language);

            // Card type 1 sends both files as multipart parts "data1" and "data2", under the file
            // names "File1" and "File2".
            if (cardType == 1) {

                MultipartEntity multiPartEntity = new MultipartEntity();

                FileBody fileToUpload1 = new FileBody(file1, "File1",
                        "image/jpg", "UTF-8");
                FileBody fileToUpload2 = new FileBody(file2, "File2",
                        "image/jpg", "UTF-8");

                multiPartEntity.addPart("data1", fileToUpload1);
                multiPartEntity.addPart("data2", fileToUpload2);

                httpPost.setEntity(multiPartEntity);

            } else {

                // Other card types stream the first file as a chunked body of unknown length (-1).
                InputStreamEntity reqEntity = new InputStreamEntity(new FileInputStream(file1), -1);
                reqEntity.setChunked(true);
                httpPost.setEntity(reqEntity);

            }

            response = httpclient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            // Only a 200 response fills responseString. The other statuses return an error token
            // after logging the body.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();

                if (fos1 != null) {
                    fos1.close();
                }

                if (fos2 != null) {
                    fos2.close();
                }


            } else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {

                // The body of a 408 reply is read only so it can be logged.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                Log.d("debug:", "failed: " + out.toString());
                resultCode = 5;
                return "CSSNProcessingErrorTimedOut";
            } else {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                Log.d("debug:", "failed: " + out.toString());
                resultCode = 4;
                return "CSSNProcessingErrorUnknown";
            }

        } catch (ClientProtocolException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        } catch (IOException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        }

        // Reached only on the 200 path.
        return responseString;
    }

    @Override
    protected void onPostExecute(String response) {
        deliverResult(response);
    }

    /**
     * The call comes from onPostExecute, so onResult runs on the UI thread after the background
     * step has set resultCode.
     */
    protected void deliverResult(String response) {
        super.onPostExecute(response);
        if (listener != null) {
            listener.onResult(response, resultCode);
        }
    }

    /**
     * Counts a network that is still connecting as available. A null NetworkInfo, meaning there is
     * no active network, returns false.
     */
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * The callback shared by all the request tasks. It receives the response body, an error token
     * or an exception message, together with the task's result code.
     */
    public interface NetworkListener {
        public void onResult(String response, int resultCode);
    }

}
