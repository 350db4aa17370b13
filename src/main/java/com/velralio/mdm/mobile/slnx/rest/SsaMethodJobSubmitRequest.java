package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Submits a workflow job to the GW server. The answer is a zip, unpacked into the temp folder.
 *
 */
public class SsaMethodJobSubmitRequest extends SpiceRequest<File[]> {

    private RetryRequestImpl mRetryRequest;
    private MultipartEntity entity;

    /**
     * Constructor
     *
     * @param entity The multipart body holding Request.xml and Request.CredentialID.
     */
    public SsaMethodJobSubmitRequest(MultipartEntity entity) {
        super(File[].class);
        this.entity = entity;
        mRetryRequest = new RetryRequestImpl();
    }

    @Override
    public File[] loadDataFromNetwork() throws Exception {
        setRetryPolicy(mRetryRequest);

        return RestServices.genericPostMultiPart("/rest/workflowservices/submitJob", entity);
    }

}
