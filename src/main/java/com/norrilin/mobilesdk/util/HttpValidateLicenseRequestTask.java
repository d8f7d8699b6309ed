/*
 * Fetches license details by sending an HTTP GET to a fixed path on a cloud host, on a background
 * thread. The license key travels in an Authorization header instead of the URL. The response body
 * or an error text is passed, with a result code, to a NetworkListener on the UI thread. The host
 * and key must be set before execute. resultCode stays 200 on success, becomes 0 with no network,
 * and becomes 4 when any exception is caught.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Formatter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import com.norrilin.mobilesdk.util.HttpRequestTask.NetworkListener;

public class HttpValidateLicenseRequestTask extends
        AsyncTask<String, String, String> {

    private static final String TAG = HttpValidateLicenseRequestTask.class
            .getName();

    private Context context;
    private String urlTemplate = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
    private String cloudAddress = "";
    /**
     * The default "" keeps getBytes working when no key is set. Passing null to setLicenceKey
     * makes getBytes throw inside the try, which the final catch turns into code 4.
     */
    private String licenceKey = "";
    private int resultCode = 200;

    public NetworkListener listener;

    public HttpValidateLicenseRequestTask(Context con) {
        context = con;
    }

    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... uri) {

        return validateLicense(uri);

    }

    /**
     * The uri arguments are ignored; the URL comes from urlTemplate.
     */
    protected String validateLicense(String... uri) {

        // Check if network connection is available
        if (!Utils.isNetworkAvailable(context)) {
            resultCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpResponse response;
        String responseString = null;
        Formatter formatter = new Formatter();
        try {
            String validateLicenceURL = formatter.format(urlTemplate, cloudAddress).toString();
            HttpGet httpGet = new HttpGet(validateLicenceURL);
            // The key bytes are encoded and then prefixed with "LicenseKey ". Line breaks are
            // removed because a header value must fit on one line.
            String base64String = Encoding.encode(licenceKey.getBytes());
            String authorizationString = "LicenseKey ".concat(base64String).replaceAll("\n","");
            httpGet.setHeader("Authorization", authorizationString);
            // The client is obtained inside the try, so failures while getting it are also
            // reported as code 4.
            HttpClient httpclient = HttpClientFactory.getHttpClient();
            response = httpclient.execute(httpGet);
            // The body is read whatever the HTTP status, so an error page from the server still
            // arrives with code 200.
            responseString = EntityUtils.toString(response.getEntity());
        } catch (ClientProtocolException e) {
            Log.d(TAG, "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        } catch (ParseException e) {
            Log.d(TAG, "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        } catch (Exception e) {
            Log.d(TAG, "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        }finally {
            if ( formatter != null ){
                formatter.close();
            }
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String response) {
        deliverResult(response);
    }

    /**
     * The call comes from onPostExecute, so the listener runs on the UI thread.
     */
    protected void deliverResult(String response) {
        super.onPostExecute(response);
        if (listener != null) {
            listener.onResult(response, resultCode);
        }
    }

}
