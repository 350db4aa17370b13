package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;

/**
 * Calls an SSA method on the GW server. The answer is a zip, unpacked into the temp folder.
 *
 */
public class SsaMethodRequest extends SpiceRequest<File[]> {

    private RetryRequestImpl mRetryRequest;
    private String xml;

    /**
     * Constructor
     *
     * @param xml The methodRequest document to send.
     */
    public SsaMethodRequest(String xml) {
        super(File[].class);
        this.xml = xml;
        mRetryRequest = new RetryRequestImpl();
    }

    @Override
    public File[] loadDataFromNetwork() throws Exception {
        setRetryPolicy(mRetryRequest);

        return RestServices.genericRequestForZip("/rest/workflowservices/callSsaMethod", xml);
    }

}
