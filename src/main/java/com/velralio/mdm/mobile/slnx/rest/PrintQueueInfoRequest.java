/*
 * Fetches details of one print queue with a plain GET to getQueueInfo, passing the queue id as a
 * query parameter, and returns the response body as a string.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

/**
 * Requests details about a specific print queue.
 */
public class PrintQueueInfoRequest extends SpiceRequest<String> {
    RetryRequestImpl mRetryRequest;
    private String printerID;

    /**
     * Constructor
     * @param printerID
     */
    public PrintQueueInfoRequest(String printerID) {
        super(String.class);
        this.printerID = printerID;
        mRetryRequest = new RetryRequestImpl();
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        setRetryPolicy(mRetryRequest);

        // The id is form-encoded in UTF-8 so it survives the query string; for example, Floor 2 &
        // 3 becomes Floor+2+%26+3.
        String url = RestServices.buildServerURL("/rest/printservices/getQueueInfo?id=" + URLEncoder.encode(printerID, "UTF-8"));
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        String result;
        // disconnect runs in finally, so the connection is released even when reading fails. An
        // error status makes getInputStream throw, and the retry policy sees that exception.
        try {
            urlConnection.setRequestMethod("GET");

            result = IOUtils.toString(urlConnection.getInputStream());
        } finally {
            urlConnection.disconnect();
        }

        return result;
    }

}
