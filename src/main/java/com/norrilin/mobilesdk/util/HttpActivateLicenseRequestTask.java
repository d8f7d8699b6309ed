/*
 * Activates a license key by sending an HTTP GET, built from a cloud host and the key, on an
 * AsyncTask background thread. The response body or an error text is then passed, with a numeric
 * result code, to a NetworkListener on the UI thread. The host and key are read in the background,
 * so setCloudAddress and setLicenceKey must be called before execute. The resultCode field carries
 * the outcome from the background step to delivery: it stays 200 on success, becomes 0 when no
 * network is available, and becomes 4 when any exception is caught.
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

public class HttpActivateLicenseRequestTask extends
        AsyncTask<String, String, String> {

    private Context context;
    private String urlTemplate = "https://%s/CSSNService/CardProcessor/ActivateLicenseKey/%s";
    private String cloudAddress = "";
    private String licenceKey = "";
    /**
     * Only the failure branches overwrite this value, and the HTTP status of the reply is never
     * read.
     */
    private int resultCode = 200;

    public NetworkListener listener;

    public HttpActivateLicenseRequestTask(Context con) {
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

        return requestActivation(uri);

    }

    /**
     * The uri arguments are not used; the whole URL comes from urlTemplate.
     */
    protected String requestActivation(String... uri) {

        // Check if network connection is available
        if (!Utils.isNetworkAvailable(context)) {
            resultCode = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpClient httpclient = HttpClientFactory.getHttpClient();
        HttpResponse response;
        String responseString = null;
        Formatter formatter = new Formatter();
        try {
            // A Formatter appends to its own buffer, so it is used for this single URL and then
            // closed in the finally block.
            String activateLicenceURL = formatter.format(urlTemplate, cloudAddress, licenceKey).toString();
            HttpGet httpGet = new HttpGet(activateLicenceURL);
            response = httpclient.execute(httpGet);
            responseString = EntityUtils.toString(response.getEntity());
        } catch (ClientProtocolException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        } catch (IOException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        } catch (ParseException e) {
            Log.d("debug:", "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        } catch (Exception e) {
            Log.d("debug:", "failed: " + e.getMessage());
            resultCode = 4;
            return e.getMessage();
        }finally {
            if ( formatter != null ){
                formatter.close();
            }
        }
        // Reached only when the body was read, whatever status the server returned.
        return responseString;
    }

    @Override
    protected void onPostExecute(String response) {
        deliverResult(response);
    }

    protected void deliverResult(String response) {
        // The call comes from onPostExecute, so the listener is notified on the UI thread after
        // the background work ends.
        super.onPostExecute(response);
        if (listener != null) {
            listener.onResult(response, resultCode);
        }
    }

}
