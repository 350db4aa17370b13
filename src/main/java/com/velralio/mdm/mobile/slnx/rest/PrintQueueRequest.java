/*
 * Fetches the list of print queue names with a parameterless GET to getPrintQueueNames and returns
 * the response body as a string.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Requests from the HTTP server a list of print queue names.
 *
 */
public class PrintQueueRequest extends SpiceRequest<String> {

    RetryRequestImpl mRetryRequest;

    /**
     * Constructor.
     *
     */
    public PrintQueueRequest() {
        super(String.class);
        mRetryRequest = new RetryRequestImpl();
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        setRetryPolicy(mRetryRequest);

        String url = RestServices.buildServerURL("/rest/printservices/getPrintQueueNames");
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestMethod("GET");

        String result;
        try {
            // Reading the input stream sends the request. The finally block releases the
            // connection whether or not the read succeeds.
            result = IOUtils.toString(urlConnection.getInputStream());
        } finally {
            urlConnection.disconnect();
        }

        return result;
    }

}
