/*
 * Uploads a print job as one multipart POST to the print-services endpoint. RoboSpice calls
 * loadDataFromNetwork, which sets the retry policy, adds the file bytes and then form fields taken
 * from the attributes array by fixed index, and returns what finish() yields. Credentials come
 * from the SLNX singleton when the request runs.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;
import com.velralio.mdm.mobile.slnx.SLNX;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible to creates the multipart request to upload the
 * image to the server
 * 
 */
public class AddPrintJobRequest extends SpiceRequest<String> {

	private byte[] fileData;
	/**
	 * Needs at least 15 entries, because indexes 0 to 14 are read with no check. A shorter array
	 * throws ArrayIndexOutOfBoundsException in loadDataFromNetwork.
	 */
	private String[] attributes;
	private RetryRequestImpl mRetryRequest;
	private static final String FILE_DATA_ATTR = "input";
	/**
	 * Used both as a key inside resolutions[...] and as a top-level field, so "id" is sent twice
	 * with different values (index 9 and index 13); "label" does the same with indexes 10 and 14.
	 */
	private static final String FILE_PRNTR_ID_ATTR = "id";
	private static final String FILE_PRNTR_LABEL_ATTR = "label";
	private static final String FILE_PRNT_JOB_LABEL_ATTR = "joblabel";

	public AddPrintJobRequest(String[] attributes, byte[] fileData) {
		super(String.class);
		this.attributes = attributes;
		this.fileData = fileData;
		mRetryRequest = new RetryRequestImpl();
	}

	/**
	 * This method performs the actual add print job to server and returns the
	 * server response
	 * 
	 * @return - server response
	 */
	@Override
	public String loadDataFromNetwork() throws Exception {
		setRetryPolicy(mRetryRequest);
		String serverUrl = RestServices.buildServerURL("/rest/printservices/postbinarydata");
		String charset = "UTF-8";
		String requestURL = serverUrl;
		MultipartUtility multipart = new MultipartUtility(requestURL, charset);

		multipart.addFilePart(FILE_DATA_ATTR, fileData);
		multipart.addFormField("colorModes", attributes[0]);
		multipart.addFormField("mediaSizes", attributes[1]);
		multipart.addFormField("portrait", attributes[2]);
		Map<String, String> margins = new HashMap<String, String>(4);
		margins.put("top", attributes[3]);
		margins.put("right", attributes[4]);
		margins.put("left", attributes[5]);
		margins.put("bottom", attributes[6]);
		// HashMap iteration order is not insertion order, so the margins[...] fields may be
		// written in any order. The bracketed names, not their positions, identify each value.
		for (String key : margins.keySet()) {
			multipart.addFormField("margins[" + key + "]", margins.get(key));
		}
		Map<String, String> resolutions = new HashMap<String, String>(4);
		resolutions.put("hDpi", attributes[7]);
		resolutions.put("vDpi", attributes[8]);
		resolutions.put(FILE_PRNTR_ID_ATTR, attributes[9]);
		resolutions.put(FILE_PRNTR_LABEL_ATTR, attributes[10]);
		for (String key : resolutions.keySet()) {
			multipart
					.addFormField("resolutions[" + key + "]", resolutions.get(key));
		}
		multipart.addFormField(FILE_PRNT_JOB_LABEL_ATTR, attributes[11]);
		multipart.addFormField("copies", attributes[12]);
		multipart.addFormField(FILE_PRNTR_ID_ATTR, attributes[13]);
		multipart.addFormField(FILE_PRNTR_LABEL_ATTR, attributes[14]);
		multipart.addFormField("credentials", SLNX.getInstance().getCredentials());

		return multipart.finish();
	}
}
