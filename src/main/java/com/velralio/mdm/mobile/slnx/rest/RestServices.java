/*
 * Provides static helpers for the app's XML-over-HTTP calls to the print server. A SpiceManager is
 * kept per Context in spiceMap. initActivity must run for a context before the asynchronous query
 * methods are used, or the listener receives a failure instead. The request objects call back into
 * genericRequest, genericGetRequest, genericRequestForZip and genericPostMultiPart, which build
 * the URL from the first entry of the server list held by SLNX. Responses are parsed with
 * createDocument and mapped by checkForError to ErrorCodes. getPrintQueue and getPrintQueueInfo
 * instead run synchronously and rotate that shared server list when a call fails.
 */
package com.velralio.mdm.mobile.slnx.rest;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.R;
import com.velralio.mdm.mobile.slnx.RISPrintJob;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.SLNXCommon;
import com.velralio.mdm.mobile.slnx.model.Printer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RestServices {

	/**
	 * 30000 ms. genericPostMultiPart doubles it to 60000 ms.
	 */
	public static final int TIMEOUT_MILLIS = 30 * 1000;
	/**
	 * Shared map from each Context to its manager. initActivity adds entries and stopActivity
	 * removes them. Registering the same context again replaces the earlier entry.
	 */
	private static HashMap<Context, SpiceManager> spiceMap = new HashMap<Context, SpiceManager>();
	public static boolean offlineMode = false;
	
	/**
	 * Each constant carries the Android string resource id for its user message. SUCCESS carries
	 * -1 in place of a resource id.
	 */
	public enum ErrorCodes {
	    SUCCESS(-1), ERR_PASSWORD(R.string.error_code_invalid_pw), ERR_SERVER(R.string.error_code_server_error),
	    ERR_GUEST(R.string.error_code_no_guest), ERR_LOCKED(R.string.error_code_locked), 
	    ERR_CONNECT(R.string.error_connecting), ERR_UNKNOWN(R.string.error_code_unknown), 
	    ERR_INSUFFICIENT_BALANCE(R.string.error_insufficient_balance), ERR_PRINT_RULE(R.string.error_print_rule),
	    ERR_JOB_NOT_AVAILABLE(R.string.error_job_not_found);

	    int code;

	    ErrorCodes(int code) {
	        this.code = code;
	    }
	    public int getCode() {
	        return code;
	    }
	};

	/**
	 * Creates and starts a new manager for the context. It should be paired with stopActivity for
	 * the same context so that the entry is removed again.
	 */
	public static void initActivity(Context context)
	{
		SpiceManager tempManager = new SpiceManager(UncachedSpiceService.class);
		tempManager.start(context);
		spiceMap.put(context,tempManager);
	}
	
	/**
	 * A null context, or one that was never registered, is ignored. Otherwise the manager is
	 * stopped and its entry dropped.
	 */
	public static void stopActivity(Context context)
	{
		SpiceManager manager = spiceMap.get(context);
		if (context != null && manager !=null)
		{
			manager.shouldStop();
			spiceMap.remove(context);
		}
	}
	
	/**
	 * Unlike stopActivity, the entry stays in the map, so later queries for this context keep
	 * using the restarted manager.
	 */
	public static void stopSpiceManager(Context context)
	{
		// Stops and restarts the manager registered for this context

		SpiceManager manager = spiceMap.get(context);
		if (context != null && manager !=null) 
		{
			manager.shouldStop();
			manager.start(context);
		}
	}
	
	public static String buildServerURL(String urlPart)
	{
		SLNX slnx = SLNX.getInstance();
		//Remove any spaces that may be in the list
		
		String server = slnx.getServer().replace(" ", "");
		String[] servers = server.split(",");
		
		if (slnx.isSsl())
			return "https://" + servers[0] + ":" + slnx.getPort()+urlPart;
		else
			return "http://" + servers[0] + ":" + slnx.getPort()+urlPart;
	}
	
	/**
	 * Parses the bytes from getBytes() in the platform default charset. Any parse failure is
	 * printed and returns null, which checkForError reports as ERR_UNKNOWN.
	 */
	public static Document createDocument(String data)
	{
		//Make it possible to parse Xml files
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		
		//Try to parse the document
		try {
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return document;
	}
	public static String evaluateXMLString(String xPathQuery, Document document)
	{
		return (String) evaluateXML(xPathQuery, document, XPathConstants.STRING);
	}
	public static NodeList evaluateXMLList(String xPathQuery, Document document)
	{
		return (NodeList) evaluateXML(xPathQuery, document, XPathConstants.NODESET);
	}
	/**
	 * Builds a new XPath for every call. A query that fails to compile or evaluate returns null,
	 * so the typed wrappers above also return null.
	 */
	public static Object evaluateXML(String xPathQuery, Document document, QName expectedReturnType)
	{

		XPath xPath = XPathFactory.newInstance().newXPath();

		//Make sure we are looking at the right set of document elements for our XPath Query.
		Object xarray;
		try {
			XPathExpression expression = xPath.compile(xPathQuery);
			xarray = expression.evaluate(document, expectedReturnType);
		} catch (XPathExpressionException e) {
			return null;
		}
		
		return xarray;
	}
	
	/**
	 * Maps the first non-empty code found in a response to a user-facing ErrorCodes value. A
	 * missing document or a missing code gives ERR_UNKNOWN.
	 */
	public static ErrorCodes checkForError(Document document)
	{
		//Make sure we don't continue if we had a problem with the document
		if (document == null)
			return ErrorCodes.ERR_UNKNOWN;
		
		// The order matters, because the first non-empty match wins: a root-level status, then
		// errorcode, then errorCode, then an errorCode nested one level deeper.
		String[] xPathQueries ={"/*/status/text()", "/*/errorcode/text()", "/*/errorCode/text()", "/*/*/errorCode/text()"};
		String retval = null;

		//Try each of the paths to look for an error code
		for (String q : xPathQueries)
		{
			retval = evaluateXMLString(q, document);
			if (retval != null && retval.length() > 0)
				break;
		}
		
		//Check if we didn't find everything.
		if (retval == null || retval.length() == 0)
			return ErrorCodes.ERR_UNKNOWN;
		
		//Translate the errors we are aware of into a code for the main screen.
		switch(Integer.decode(retval))
		{
			// Integer.decode also accepts hex with a 0x prefix and octal with a leading 0, so
			// "010" decodes to 8. Non-numeric text throws NumberFormatException, which is not
			// caught here and reaches the caller.
			case RestErrorCode.OK:  return ErrorCodes.SUCCESS;
			case RestErrorCode.FATAL_ERROR: return ErrorCodes.ERR_SERVER;
			case RestErrorCode.CORESERVER_ERROR: return ErrorCodes.ERR_SERVER;
			// Codes 4, 5 and 10 have no named constants; like 1 and 2, they map to ERR_SERVER.
			case 4: return ErrorCodes.ERR_SERVER;
			case 5: return ErrorCodes.ERR_SERVER;
			case 10: return ErrorCodes.ERR_SERVER;
			
			case RestErrorCode.AUTH_USER_CREATION_DISABLED: return ErrorCodes.ERR_PASSWORD; 
			case RestErrorCode.AUTH_LOCAL_AUTHENTICATION_DISABLED: return ErrorCodes.ERR_SERVER;
			case RestErrorCode.AUTH_LDAP_PROXY_USER_UNCONFIGURED: return ErrorCodes.ERR_SERVER;
			case RestErrorCode.AUTH_SECONDARY_PIN_REQUIRED: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_CARD_NOT_REGISTERED: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_NO_GUEST_FOUND: return ErrorCodes.ERR_GUEST;
			case RestErrorCode.AUTH_PIN_NOT_REGISTERED: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_INVALID_SECONDARY_PIN: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_PROPER_AUTHPROFILE_NOT_FOUND: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_ACCOUNT_LOCKED: return ErrorCodes.ERR_LOCKED;
			case RestErrorCode.AUTH_NO_2NDPIN_FOUND: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_PWD_NOT_REGISTERED: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_INVALID_USERNAME_OR_PWD: return ErrorCodes.ERR_PASSWORD;
			// 1401 has no named constant and is treated like 1400 as ERR_PASSWORD.
			case 1401: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_KRB_AUTH_ERROR: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_KRB_AUTH_ERROR_PREAUTHERROR:return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_KRB_INCONSISTENT_CREDENTIALS: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_LDAP_NO_SEARCH_RESULT: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_LDAP_AUTH_ERROR: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_LDAP_SEARCH_ERROR: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_LDAP_DIRECTORY_SERVICE_ERROR: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_LDAP_INVALID_USERNAME_OR_PWD: return ErrorCodes.ERR_PASSWORD;
			case RestErrorCode.AUTH_AUTHSERVER_UNKNOWNHOST: return ErrorCodes.ERR_SERVER;
			case RestErrorCode.AUTH_AUTHSERVER_TIMEOUT: return ErrorCodes.ERR_CONNECT;
			case RestErrorCode.AUTH_AUTHSERVER_SSL_ERROR: return ErrorCodes.ERR_SERVER;
			// Both the account balance code and the color balance code map to the same message.
			case RestErrorCode.DS_INSUFFICIENT_ACC_BAL: return ErrorCodes.ERR_INSUFFICIENT_BALANCE;
			case RestErrorCode.DS_INSUFFICIENT_COLOR_BAL: return ErrorCodes.ERR_INSUFFICIENT_BALANCE;
			case RestErrorCode.DS_PRINT_RULE: return ErrorCodes.ERR_PRINT_RULE;
			 // Code 3 maps to job-not-available rather than to a server error.
			 case RestErrorCode.INVALID_REQUESTPARAMS: return ErrorCodes.ERR_JOB_NOT_AVAILABLE;
			// Any code not listed above ends here, including named constants such as card expired
			// (1205) and card not enabled (1102).
			default: return ErrorCodes.ERR_UNKNOWN;
			
		}
	}

	/**
	 * Sends the request as a UTF-8 XML POST with 30-second connect and read timeouts, and returns
	 * the response body as text. An error status makes getInputStream throw, and that exception
	 * propagates after the connection is disconnected.
	 */
	static  String genericRequest(String partialUrl, String request) throws Exception {

		String plainString = request;
		// The request body may carry credentials, so only the path is logged
		Log.v("genericRequest", partialUrl);
				
		URL url = null;
        String newUrl = buildServerURL(partialUrl);
        
        url = new URL(newUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", "application/xml");
        connection.setRequestProperty("Content-Type", "application/xml");
        
        // Set the timeout to 30 seconds in case the server has gone away.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        // OutputStream may be used for request method = POST only
        byte[] outputBytes = plainString.getBytes("UTF-8");
		String responseString;
		try {
			// The body must be written and its stream closed before the response is read; the
			// finally clause closes the stream even when the write fails.
			OutputStream os = connection.getOutputStream();
			try {
				os.write(outputBytes);
			} finally {
				os.close();
			}
			
			// readResponse uses IOUtils.toString without a charset, so the response is decoded
			// with the platform default.
			responseString = readResponse(connection);
		} finally {
			connection.disconnect();
		}
      
        // The full response is logged at verbose level.
        Log.v("genericRequest", responseString);
		
		return responseString;
	}
	
	/**
	 * Same as genericRequest but a GET with no body and no Content-Type header. Query parameters
	 * must already be in partialUrl.
	 */
	static String genericGetRequest(String partialUrl) throws Exception {

		Log.v("genericGetRequest", partialUrl);
		
		URL url = null;
        String newUrl = buildServerURL(partialUrl);
        
        url = new URL(newUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", "application/xml");
        
        // Set the timeout to 30 seconds in case the server has gone away.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("GET");

		String responseString;
		try {
			responseString = readResponse(connection);
		} finally {
			connection.disconnect();
		}
      
        Log.v("genericGetRequest", responseString);
		
		return responseString;
	}

	/**
	 * Posts XML like genericRequest but asks for binary output, and hands the connection to
	 * unpackZipResponse, which saves, unpacks and disconnects it.
	 */
	static  File [] genericRequestForZip(String partialUrl, String request) throws Exception {

		String plainString = request;
		Log.v("genericRequestForZip", plainString);
				
		URL url = null;
        String newUrl = buildServerURL(partialUrl); 
        
        url = new URL(newUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", "application/octet-stream");
        connection.setRequestProperty("Content-Type", "application/xml");
        
        // Set the timeout to 30 seconds in case the server has gone away.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        // OutputStream may be used for request method = POST only
        byte[] outputBytes = plainString.getBytes("UTF-8");
		OutputStream os = connection.getOutputStream();
		os.write(outputBytes);
		os.close();
		
		return unpackZipResponse(connection);
	}

	/**
	 * Uploads a multipart entity in fixed-length streaming mode, so the number of bytes writeTo
	 * produces must equal getContentLength exactly. The entity's own content type, including its
	 * boundary, is sent as the header. Timeouts are doubled to 60 seconds.
	 */
	static File[] genericPostMultiPart(String partialUrl, MultipartEntity multiPart) throws Exception {

		URL url = null;
        String newUrl = buildServerURL(partialUrl);
        
        url = new URL(newUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept", "application/octet-stream, application/zip");
        connection.addRequestProperty("Content-length", multiPart.getContentLength()+"");
        connection.addRequestProperty(multiPart.getContentType().getName(), multiPart.getContentType().getValue());
        connection.setFixedLengthStreamingMode(multiPart.getContentLength());
        
        // Set the timeout to 60 seconds in case the server has gone away.
        connection.setConnectTimeout(TIMEOUT_MILLIS*2);
        connection.setReadTimeout(TIMEOUT_MILLIS*2);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
		
		OutputStream os = connection.getOutputStream();
		multiPart.writeTo(os);
		os.close();
		// getOutputStream has already connected, so this connect call has no further effect.
		connection.connect();
		
		return unpackZipResponse(connection);
	}

	/**
	 * Reads the connection's answer as text and closes its stream, also when the read fails.
	 */
	private static String readResponse(HttpURLConnection connection) throws IOException {
		// An error status throws here, before the try, so there is no stream yet to close.
		InputStream responseStream = connection.getInputStream();
		try {
			return IOUtils.toString(responseStream);
		} finally {
			IOUtils.closeQuietly(responseStream);
		}
	}

	/**
	 * Saves the connection's answer as Response.zip in the temp dir and unpacks it there. The
	 * streams are closed and the connection is disconnected also when this fails.
	 */
	private static File[] unpackZipResponse(HttpURLConnection connection) throws IOException {
		try {
			InputStream responseStream = connection.getInputStream();
			try {
				// Every call writes to the same fixed file name in the temp dir, replacing the
				// previous download.
				OutputStream out = new FileOutputStream(new File(SLNX.getTempDir(), "Response.zip"));
				try {
					byte[] buffer = new byte[1024*32];
					int len;
					// read returns -1 at end of stream, which ends the copy.
					while ((len = responseStream.read(buffer)) > 0)
					{
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				IOUtils.closeQuietly(responseStream);
			}

			// Unpacks only after both streams are closed, so the zip file is complete on disk.
			return SLNXCommon.unpackZip(SLNX.getTempDir(),"Response.zip");
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Runs a String request on the context's manager. For an unregistered context the request
	 * never runs; the listener is failed at once with a SpiceException whose cause is a
	 * MissingResourceException.
	 */
	private static void genericQuery(Context context, SpiceRequest<String> spiceRequest, RequestListener<String> requestListener) {
		SpiceManager spiceManager = spiceMap.get(context);
		if (spiceManager != null)
		{
			spiceManager.execute(spiceRequest, requestListener);
		}
		else
		{
			SpiceException e = new SpiceException("Spice Manager not registered for this context");
			e.initCause(new MissingResourceException("Spice Manager not registered for this context", "RestServices", "SpiceManager"));
			requestListener.onRequestFailure(e);
		}
	}
	/**
	 * Same dispatch as genericQuery, for requests that return unpacked files.
	 */
	private static void genericQueryForZip(Context context, SpiceRequest<File[]> spiceRequest, RequestListener<File[]> requestListener) {

		SpiceManager spiceManager = spiceMap.get(context);
		if (spiceManager != null)
		{
			spiceManager.execute(spiceRequest, requestListener);
		}
		else
		{
			SpiceException e = new SpiceException("Spice Manager not registered for this context");
			e.initCause(new MissingResourceException("Spice Manager not registered for this context", "RestServices", "SpiceManager"));
			requestListener.onRequestFailure(e);
		}
	}

	//Login
	public static void login(Context context, RequestListener<String> requestListener) {
		genericQuery(context, new LoginRequest(), requestListener);
	}
	
	//Printers
	public static void getPrinterList(Context context, String type, RequestListener<String> requestListener) {
		genericQuery(context, new PrinterListRequest(type), requestListener);
	}
	
	//PrintJobs
	public static void getPrintJobList(Context context, RequestListener<String> requestListener, Printer printer) {
		genericQuery(context, new PrintJobListRequest(printer), requestListener);
	}
	/**
	 * The release runs with the retry policy built in ReleasePrintJobRequest's constructor.
	 */
	public static void releasePrintJob(Context context, RISPrintJob job, Printer printer, RequestListener<String> requestListener) {
		genericQuery(context, new ReleasePrintJobRequest(job, printer), requestListener);
	}
	public static void deletePrintJob(Context context, RISPrintJob job, Printer printer, RequestListener<String> requestListener) {
		genericQuery(context, new DeletePrintJobRequest(job, printer), requestListener);
	}
	public static void addPrintJob(Context context, String[] selectedSdkPrintJobs, byte[] fileTypes, RequestListener<String> requestListener) {
		genericQuery(context, new AddPrintJobRequest(selectedSdkPrintJobs, fileTypes), requestListener);
	}
	/**
	 * Runs synchronously on the calling thread; callers start with retryCount 0. On failure it
	 * rotates the saved server list and calls itself again with the next count.
	 */
	public static String getPrintQueue(Context context, int retryCount) {
		// Fallback response carrying code 1300, which checkForError maps to ERR_SERVER.
		String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>1300</errorCode></response>";
		try {
			response = genericGetRequest("/rest/printservices/getPrintQueueNames");
		} catch (Exception e) {
			//Rotate server list and retry
			SLNX slnx = SLNX.getInstance();
			String server = slnx.getServer();
			if (server != null)
			{
				//Remove any spaces that may be in the list
				server = server.replace(" ", "");
				String[] servers = server.split(",");
				
				//Nothing to rotate to with a single server
					if (servers.length <= 1)
						return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>1300</errorCode></response>";
				
				// Trace with three servers starting at 0: failures raise the count to 1, 2, 3 and
				// then 4. The call at 4 fails the check 3 < 4 and returns the fallback, so five
				// attempts are made in all.
				if (servers.length < retryCount)
					return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>1300</errorCode></response>";
				else
					retryCount++;
				
				// The saved list is joined from the same servers array passed to the rotator, so
				// it keeps whatever order rotateInline leaves there.
				RetryRequestImpl.ArrayRotator ar = new RetryRequestImpl.ArrayRotator(servers);
				ar.rotateInline(0);

				//Save this for the next request.
				server = "";
				// Joins the entries with commas, already without spaces; for example, b, c, a
				// gives "b,c,a".
				for (String str : servers)
				{
					if (server.length() == 0)
						server = str;
					else
						server += "," + str;
				}
				// Stored in SLNX, so the new first entry is used by this retry and by every later
				// request.
				slnx.setServer(server);
				
				//Retry the request.
				response = getPrintQueue(context, retryCount);
			}
			
		}
		return response;
	}

	/**
	 * Same retry scheme as getPrintQueue. The queue name is URL-encoded as UTF-8, so "Queue 1" is
	 * sent as "Queue+1".
	 */
	public static String getPrintQueueInfo(Context context, String queueName, int retryCount) {
		String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>1300</errorCode></response>";
		try {
			response = genericGetRequest("/rest/printservices/getQueueInfo?id="+URLEncoder.encode(queueName, "UTF-8"));
		} catch (Exception e) {
			//Rotate server list and retry
			SLNX slnx = SLNX.getInstance();
			String server = slnx.getServer();
			if (server != null)
			{
				//Remove any spaces that may be in the list
				server = server.replace(" ", "");
				String[] servers = server.split(",");
				
				//Nothing to rotate to with a single server
					if (servers.length <= 1)
						return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>1300</errorCode></response>";
				
				// Same limit as in getPrintQueue: the count grows on each failure until it exceeds
				// the number of servers.
				if (servers.length < retryCount)
					return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>1300</errorCode></response>";
				else
					retryCount++;
				
				RetryRequestImpl.ArrayRotator ar = new RetryRequestImpl.ArrayRotator(servers);
				ar.rotateInline(0);

				//Save this for the next request.
				server = "";
				for (String str : servers)
				{
					if (server.length() == 0)
						server = str;
					else
						server += "," + str;
				}
				slnx.setServer(server);
				
				//Retry the request.
				response = getPrintQueueInfo(context, queueName, retryCount);
				
			}
		}
		return response;
	}
	
	public static void getConfiguration(Context context, RequestListener<String> requestListener) {
		genericQuery(context, new GetConfigurationRequest(), requestListener);
	}
	
	/**
	 * The result is delivered to the listener as the files unpacked from the zipped response.
	 */
	public static void callSsaMethod(Context context, String xmlData, RequestListener<File[]> requestListener) {
		genericQueryForZip(context, new SsaMethodRequest(xmlData), requestListener);
	}

	/**
	 * Uses the multipart upload path, with its doubled timeouts.
	 */
	public static void callSsaMethodJobSubmit(Context context, MultipartEntity multiPart, RequestListener<File[]> requestListener) {
		genericQueryForZip(context, new SsaMethodJobSubmitRequest(multiPart), requestListener);
	}	

}
