/*
 * Builds an XML deletePrintJobsRequest for one job on one printer, posts it to the deletePrintJobs
 * endpoint and returns the server's raw response text. The constructor captures the job, the
 * printer and a retry policy. loadDataFromNetwork is run by the RoboSpice framework: it installs
 * that policy, reads the session credential from the SLNX singleton, assembles the body from job
 * and printer fields, and hands it to RestServices.genericRequest. The job's storage host, ports,
 * attributes and spool details are all echoed back in the body.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;
import com.velralio.mdm.mobile.slnx.RISPrintJob;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.model.Printer;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Requests to delete a job from a print queue. 
 *
 */
public class DeletePrintJobRequest extends SpiceRequest<String> {
    private Printer printer;
    private RISPrintJob job;
    /**
     * Retry policy created once per request instance and applied each time the framework runs the
     * load.
     */
    private RetryRequestImpl mRetryRequest;

    /**
     * Constructor.
     *
     * @param job RISPrintJob representing the target job to be deleted
     * @param printer Printer representing the target printer
     */
    public DeletePrintJobRequest(RISPrintJob job, Printer printer) {
        // Tells the framework that the result type is the raw response String.
        super(String.class);

        this.job = job;
        this.printer = printer;
        mRetryRequest = new RetryRequestImpl();
    }

    /**
     * Load data from the GW server
     */
    @Override
    public String loadDataFromNetwork() throws Exception {
        // Installs the policy before any network call, so a failure thrown by genericRequest is
        // handled under it.
        setRetryPolicy(mRetryRequest);

        SLNX slnx = SLNX.getInstance();

        String host = printer.getDevAddress();
        if (printer.getDevAddress() == null) {
            host = printer.getIpv4Address();
        }

        // Null printer addresses become empty strings, so the printerInfo v4Address and v6Address
        // elements are always present, possibly with empty text.
        String v4Address = (printer.getIpv4Address() == null) ? "" : printer.getIpv4Address();
        String v6Address = (printer.getIpv6Address() == null) ? "" : printer.getIpv6Address();
        // String values are escaped with escapeXml10 so markup characters in owner or title don't
        // break the document; for example, a title A&B is sent as A&amp;B.
        String body = "<deletePrintJobsRequest>" +
            "<requestHost>" + StringEscapeUtils.escapeXml10(host) + "</requestHost>" +
            "<credentialId>" + StringEscapeUtils.escapeXml10(slnx.getCredentials()) + "</credentialId>" +
            "<targetJobs>" +
            "<id>" + StringEscapeUtils.escapeXml10(job.getJobId()) + "</id><owner>" + StringEscapeUtils.escapeXml10(job.getOwner()) + "</owner><storageInfo><hostInfo>" +
            "<hostName>" + StringEscapeUtils.escapeXml10(job.getHostName()) + "</hostName>";

        // The job's own addresses and ports are optional. Each element is appended only when its
        // value is non-null, so a job with no IPv6 address omits v6Address entirely.
        if (job.getV4Address() != null) {
            body= body+"<v4Address>" + StringEscapeUtils.escapeXml10(job.getV4Address()) + "</v4Address>";
        }
        if (job.getV6Address() != null) {
            body= body+"<v6Address>" + StringEscapeUtils.escapeXml10(job.getV6Address()) + "</v6Address>";
        }
        // hostInfo has to close after the optional addresses and before the ports, which sit
        // directly inside storageInfo.
        body= body+"</hostInfo>";
        if (job.getHttpPort() != null) {
            body= body+"<httpPort>" + StringEscapeUtils.escapeXml10(job.getHttpPort()) + "</httpPort>";
        }
        if (job.getHttpsPort() != null) {
            body= body+"<httpsPort>" + StringEscapeUtils.escapeXml10(job.getHttpsPort()) + "</httpsPort>";
        }
        // Closes storageInfo and targetJobs after adding the job's print attributes and spool
        // info, fixes isSaveJob to false, and describes the printer by host, both addresses and
        // the public SNMP community.
        body= body+"<type>" + job.getHostType() + "</type></storageInfo><printJobAttribute><color>" + StringEscapeUtils.escapeXml10( job.getColor() ) + "</color><xscJobId>" + StringEscapeUtils.escapeXml10(job.getXscJobID()) + "</xscJobId><processName>" + StringEscapeUtils.escapeXml10(job.getProcessName()) + "</processName><colorDetail>" + StringEscapeUtils.escapeXml10(job.getColorDetails()) + "</colorDetail><copies>" + job.getCopies() + "</copies><copiesType>" + StringEscapeUtils.escapeXml10(job.getCopyTypes()) + "</copiesType><dataSize>" + StringEscapeUtils.escapeXml10(job.getDataSize()) + "</dataSize><duplex>" + StringEscapeUtils.escapeXml10(job.getDuplex()) + "</duplex><layout>" + StringEscapeUtils.escapeXml10(job.getLayout()) + "</layout><name>" + StringEscapeUtils.escapeXml10(job.getTitle()) + "</name><pageCount>" + job.getPages() + "</pageCount><paperSize>" + StringEscapeUtils.escapeXml10(job.getPaperSize()) + "</paperSize><pdl>" + StringEscapeUtils.escapeXml10(job.getPdl()) + "</pdl></printJobAttribute><spoolInfo><driverName>" + StringEscapeUtils.escapeXml10(job.getDriverName()) + "</driverName><portType>" + StringEscapeUtils.escapeXml10(job.getPortType()) + "</portType><vendor>" + StringEscapeUtils.escapeXml10(job.getVendor()) + "</vendor></spoolInfo></targetJobs><isSaveJob>false</isSaveJob><printerInfo><hostInfo><hostName>" + StringEscapeUtils.escapeXml10( host) + "</hostName><v4Address>" + StringEscapeUtils.escapeXml10(v4Address) + "</v4Address><v6Address>" + StringEscapeUtils.escapeXml10(v6Address) + "</v6Address></hostInfo><snmpCommunity>public</snmpCommunity></printerInfo></deletePrintJobsRequest>";

        // The response is returned unparsed.
        String result = RestServices.genericRequest("/rest/printservices/deletePrintJobs", body);

        return result;
    }
}
