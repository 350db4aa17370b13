package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Requests a list of compatible devices from the GW server.
 *
 */
public class PrinterListRequest extends SpiceRequest<String> {

    private RetryRequestImpl mRetryRequest;
    private String filter;

    /**
     * Constructor
     *
     * @param filter Optional filter for requesting a more specific list.
     */
    public PrinterListRequest(String filter) {
        super(String.class);
        this.filter = filter;
        mRetryRequest = new RetryRequestImpl();
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        setRetryPolicy(mRetryRequest);

        String xml = "<request><number>10000</number><offset>0</offset>";
        if (filter.length() > 0) {
            xml += "<key>" + StringEscapeUtils.escapeXml10(filter)+"</key></request>";
        } else {
            xml += "</request>";
        }

        String result = RestServices.genericRequest("/rest/printservices/getDeviceListForMobile", xml);

        return result;
    }

}
