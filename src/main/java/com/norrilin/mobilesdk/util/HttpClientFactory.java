/*
 * Each call builds a new DefaultHttpClient, so requests share no connection pool or cookie store.
 */
package com.norrilin.mobilesdk.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the HTTP client the request tasks send their calls with.
 */
public class HttpClientFactory {

    public static HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }
}
