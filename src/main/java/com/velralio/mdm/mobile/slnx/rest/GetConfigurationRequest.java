/*
 * Posts an empty request element to the getConfiguration endpoint and returns the server's raw
 * response, with failures handled by the retry policy set at load time.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Requests the configuration information from the GW server.
 *
 */
public class GetConfigurationRequest extends SpiceRequest<String> {

    private RetryRequestImpl mRetryRequest;

    public GetConfigurationRequest() {
        super(String.class);
        mRetryRequest = new RetryRequestImpl();
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        setRetryPolicy(mRetryRequest);

        // The endpoint takes no parameters, but genericRequest still needs a body.
        String xml = "<request></request>";

        String result = RestServices.genericRequest("/rest/workflowservices/getConfiguration", xml);

        return result;
    }

}
