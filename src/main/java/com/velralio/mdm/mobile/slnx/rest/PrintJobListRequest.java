/*
 * Asks the server for the print jobs held for one printer and returns the raw response. It posts
 * an XML getPrintJobListRequest built from the printer's addresses and the SLNX singleton's
 * credential. As in the delete request, the printer is named by its device address, or by its IPv4
 * address when no device address is set.
 */
package com.velralio.mdm.mobile.slnx.rest;

import com.octo.android.robospice.request.SpiceRequest;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.model.Printer;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Requests a list of print jobs from a print queue.
 *
 */
public class PrintJobListRequest extends SpiceRequest<String> {
    private Printer printer;
    private RetryRequestImpl mRetryRequest;

    /**
     * Constructor
     * @param printer Printer the target printer to return a job list for
     */
    public PrintJobListRequest(Printer printer) {
        super(String.class);

        this.printer = printer;
        mRetryRequest = new RetryRequestImpl();
    }

    /**
     * Load data from the GW server.
     */
    @Override
    public String loadDataFromNetwork() throws Exception {
        setRetryPolicy(mRetryRequest);
        SLNX slnx = SLNX.getInstance();
        // The fallback host is sent both as requestHost and as the printerInfo hostName.
        String host = printer.getDevAddress();
        if(printer.getDevAddress() == null) {
            host = printer.getIpv4Address();
        }

        // Null addresses become empty strings so both address elements are always sent.
        String v4Address = (printer.getIpv4Address() == null) ? "" : printer.getIpv4Address();
        String v6Address = (printer.getIpv6Address() == null) ? "" : printer.getIpv6Address();

        // Paging is fixed at offset 0 and limit 10000, sorted by name ascending, so one call
        // returns at most 10000 jobs. target all and checkRule false are sent unchanged on every
        // call.
        String xml = "<getPrintJobListRequest>" +
            "<requestHost>" + StringEscapeUtils.escapeXml10(host) + "</requestHost>" +
            "<credentialId>" + StringEscapeUtils.escapeXml10(slnx.getCredentials()) + "</credentialId>" +
            "<listSelectCondition>" +
            "<limit>10000</limit><offset>0</offset>" +
            "<sortKey>name</sortKey>" +
            "<sortOrder>asc</sortOrder>" +
            "</listSelectCondition>" +
            "<target>all</target>" +
            "<checkRule>false</checkRule>" +
            "<printerInfo>" +
            "<hostInfo>" +
            "<hostName>" + StringEscapeUtils.escapeXml10(host) + "</hostName>" +
            "<v4Address>" + StringEscapeUtils.escapeXml10(v4Address) + "</v4Address>" +
            "<v6Address>" + StringEscapeUtils.escapeXml10(v6Address) + "</v6Address>" +
            "</hostInfo>" +
            "<snmpCommunity>public</snmpCommunity>" +
            "</printerInfo>" +
            "</getPrintJobListRequest>";

        // The response is returned unparsed for the caller to interpret.
        String response = RestServices.genericRequest("/rest/printservices/getPrintJobList", xml);
        return response;
    }
}
