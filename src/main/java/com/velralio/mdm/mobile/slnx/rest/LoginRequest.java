/*
 * Logs in by posting the SLNX singleton's user name and password to the login endpoint, each
 * AES-encrypted with EncryptUtil's fixed key and then Base64-encoded, and returns the raw
 * response.
 */
package com.velralio.mdm.mobile.slnx.rest;

import android.util.Base64;

import com.octo.android.robospice.request.SpiceRequest;
import com.velralio.mdm.mobile.slnx.SLNX;

/**
 * Requests a connection to GW server.
 *
 */
public class LoginRequest extends SpiceRequest<String> {

    RetryRequestImpl mRetryRequest;

    public LoginRequest() {
        super(String.class);
        mRetryRequest = new RetryRequestImpl();
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        SLNX slnx = SLNX.getInstance();

        setRetryPolicy(mRetryRequest);

        // encrypted='true' marks both values as ciphertext. Base64.DEFAULT wraps long output and
        // ends with a newline, which lands inside the element text.
        String xml = "<request><username encrypted='true'>"
            + Base64.encodeToString(EncryptUtil.encryptMsg(slnx.getUserName(), EncryptUtil.generateKey()), Base64.DEFAULT)
            + "</username><password encrypted='true'>"
            + Base64.encodeToString(EncryptUtil.encryptMsg(slnx.getPassword(), EncryptUtil.generateKey()), Base64.DEFAULT)
            + "</password></request>";

        String result = RestServices.genericRequest("/rest/printservices/login", xml);

        return result;
    }
}
