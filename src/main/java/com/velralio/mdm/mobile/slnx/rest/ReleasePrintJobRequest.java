/*
 * Builds an XML release request for one stored print job and posts it to the server's
 * releasePrintData endpoint, returning the raw response text. The constructor captures the job and
 * the target printer and creates a retry policy. When the request runs, loadDataFromNetwork
 * installs that policy, gathers the printer's addresses and the job's attributes, escapes text
 * values for XML 1.0, and sends the document through RestServices.genericRequest.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;
import com.velralio.mdm.mobile.slnx.RISPrintJob;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.model.Printer;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReleasePrintJobRequest extends SpiceRequest<String> {

	private RISPrintJob job;
	private Printer printer;
	/**
	 * Retry policy created once in the constructor and installed at the start of every load.
	 */
	RetryRequestImpl mRetryRequest;
	
	@Override
	public String loadDataFromNetwork() throws Exception {
		// Installed before any network work, so an exception thrown later in this method is
		// handled under this policy.
		this.setRetryPolicy(mRetryRequest);
		SLNX slnx = SLNX.getInstance();
		
		//Use the device address as the host address, falling back to the ipv4 address.
		String host = printer.getDevAddress();
		if (printer.getDevAddress() == null)
			host = printer.getIpv4Address();
		
		//Missing addresses are sent as empty values.
		String ipv4 = printer.getIpv4Address();
		// A null printer IPv4 address becomes an empty string, so its element is always present
		// but may be empty.
		if (printer.getIpv4Address() == null)
			ipv4 = "";
		
		// Escaped here once, so the final concatenation inserts ipv4 and ipv6 directly without
		// escaping them again.
		ipv4 = StringEscapeUtils.escapeXml10(ipv4);
		
		String ipv6 = printer.getIpv6Address();
		if (printer.getIpv6Address() == null)
			ipv6 = "";
		
		ipv6 = StringEscapeUtils.escapeXml10(ipv6);
		
		String request = "<releasePrintDataRequest><requestHost>"+StringEscapeUtils.escapeXml10(host)+"</requestHost><credentialId>"+StringEscapeUtils.escapeXml10(slnx.getCredentials())+"</credentialId><targetJob><id>"+StringEscapeUtils.escapeXml10(job.getJobId())+"</id><owner>"+StringEscapeUtils.escapeXml10(job.getOwner())+"</owner><storageInfo><hostInfo><hostName>"+StringEscapeUtils.escapeXml10(job.getHostName())+"</hostName>";
		// The job's v4Address and v6Address elements are left out entirely when null, whereas the
		// printer's addresses are sent as empty elements.
		if (job.getV4Address() != null)
			request = request.concat("<v4Address>"+StringEscapeUtils.escapeXml10(job.getV4Address())+"</v4Address>");
		if (job.getV6Address() != null)
			request = request.concat("<v6Address>"+StringEscapeUtils.escapeXml10(job.getV6Address())+"</v6Address>");
		request = request.concat("</hostInfo>");
		// Port elements are optional in the same way and are omitted when the job has no value.
		if (job.getHttpPort() != null)
			request = request.concat("<httpPort>"+StringEscapeUtils.escapeXml10(job.getHttpPort())+"</httpPort>");
		if (job.getHttpsPort() != null)
			request = request.concat("<httpsPort>"+StringEscapeUtils.escapeXml10(job.getHttpsPort())+"</httpsPort>");
		// copies and pageCount are inserted as their getters return them, without escaping.
		// isSaveJob is fixed to false, snmpCommunity is fixed to public, and the printer's
		// hostName reuses host chosen above.
		request = request.concat("<type>"+StringEscapeUtils.escapeXml10(job.getHostType())+"</type></storageInfo><printJobAttribute><color>"+StringEscapeUtils.escapeXml10(job.getColor())+"</color><xscJobId>"+StringEscapeUtils.escapeXml10(job.getXscJobID())+"</xscJobId><processName>" + StringEscapeUtils.escapeXml10(job.getProcessName()) + "</processName><colorDetail>" + StringEscapeUtils.escapeXml10(job.getColorDetails()) + "</colorDetail><copies>"+job.getCopies()+"</copies><copiesType>"+StringEscapeUtils.escapeXml10(job.getCopyTypes())+"</copiesType><dataSize>" +StringEscapeUtils.escapeXml10(job.getDataSize())+ "</dataSize><duplex>"+StringEscapeUtils.escapeXml10(job.getDuplex())+"</duplex><layout>"+StringEscapeUtils.escapeXml10(job.getLayout())+"</layout><name>"+StringEscapeUtils.escapeXml10(job.getTitle())+"</name><pageCount>"+job.getPages()+"</pageCount><paperSize>"+StringEscapeUtils.escapeXml10(job.getPaperSize())+"</paperSize><pdl>"+StringEscapeUtils.escapeXml10(job.getPdl())+"</pdl></printJobAttribute><spoolInfo><driverName>"+StringEscapeUtils.escapeXml10(job.getDriverName())+"</driverName><portType>"+StringEscapeUtils.escapeXml10(job.getPortType())+"</portType><vendor>"+StringEscapeUtils.escapeXml10(job.getVendor())+"</vendor></spoolInfo></targetJob><isSaveJob>false</isSaveJob><printerInfo><hostInfo><hostName>"+StringEscapeUtils.escapeXml10(host)+"</hostName><v4Address>"+ipv4+"</v4Address><v6Address>"+ipv6+"</v6Address></hostInfo><snmpCommunity>public</snmpCommunity></printerInfo></releasePrintDataRequest>");
		
		// Exceptions from the POST, such as a timeout or an error status, propagate out of this
		// method to the spice framework.
		String result = RestServices.genericRequest("/rest/printservices/releasePrintData", request);

		return result;
	}
	
	public ReleasePrintJobRequest(RISPrintJob job, Printer printer)
	{
		// Declares String as the result type that the spice framework delivers to the listener.
		super(String.class);
		this.job = job;
		this.printer = printer;
		mRetryRequest= new RetryRequestImpl();
	}

	
}
