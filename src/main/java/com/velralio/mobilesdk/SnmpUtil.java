package com.velralio.mobilesdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * This class provides the functions to use SNMP connection.
 */
final class SnmpUtil {

    /**
     * PROTOCOL, the IP address and PORT are joined into the "udp:<ip>/161" form that
     * GenericAddress.parse expects.
     */
    private static final String PROTOCOL = "udp:";
    private static final String PORT = "/161";
    /**
     * Timeout in milliseconds. With RETRIES = 1, an unreachable host costs about 2 x 1500 = 3000
     * ms for each request before a null response ends the walk.
     */
    private static final int TIME_OUT = 1500;
    private static final int RETRIES = 1;

    // SNMP version
    private static int sDeviceSNMPVersion;

    // OID for getting serial no.
    private static final int[] SERIAL_NUMBER = {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 1, 4};

    // OID for getting pdl
    private static final int[] PDL_OID = {1, 3, 6, 1, 2, 1, 43, 15, 1, 1, 5, 1, 0};

    // OID for comparing to determine whether the required information is acquired
    private static final int[] PDL_COMPARE_OID = {1, 3, 6, 1, 2, 1, 43, 15, 1, 1, 5, 1};

    /**
     * Matching is by substring on the upper-cased PDL string, so every entry must be upper case,
     * and any value containing "XL" counts as PCL6.
     */
    private static final String[] PCL6_STRS = {"PCL 6", "PCL6", "PCLXL", "XL"};

    /**
     * fetchSnmpResult takes a list of OIDs. In SNMPv1 it sends only the entry at the given index,
     * and otherwise it sends all of them in one request.
     */
    private static final int[][] RICOH_DEVICE_NAME_OID = {{1, 3, 6, 1, 2, 1, 1, 5, 0}};

    /**
     * This method gets the serial number of target device.
     *
     * @param ipAddress - The IP address of target device which is target of connecting to.
     * @return Serial No.
     */
    @SuppressWarnings("JavadocReference")
    static String getMFPSerialNumber(final String ipAddress) {
        // walkMFPSnmpInfo never returns null, so a failed walk yields "" here.
        OctetString serial = walkMFPSnmpInfo(ipAddress, SERIAL_NUMBER);
        return serial.toString();
    }

    /**
     * This method gets pdl list.
     *
     * @param ipAddress The IP address of target device.
     * @return PDL list.
     */
    @SuppressWarnings("JavadocReference")
    static ArrayList<ExtendedInfo.PDLType> getPdlList(final String ipAddress) {

        // snmpWalk always returns a buffer. It is empty on timeout or error, which leads to an
        // empty PDL list rather than null.
        String pdlString = snmpWalk(ipAddress, PDL_OID, sDeviceSNMPVersion).toString();
        RMLogger.i("getPdlList", "pdl string : " + pdlString);

        // The order of the checks below fixes the order of the returned list: PDF, RPCS, PCL6,
        // RPCSR, DDST.
        ArrayList<ExtendedInfo.PDLType> pdlList = new ArrayList<ExtendedInfo.PDLType>();

        if (isSupportPdf(pdlString)) {
            pdlList.add(ExtendedInfo.PDLType.PDF);
        }

        if (isSupportRPCS(pdlString)) {
            pdlList.add(ExtendedInfo.PDLType.RPCS);
        }

        if (isSupportPCL6(pdlString)) {
            pdlList.add(ExtendedInfo.PDLType.PCL6);
        }

        if (isSupportRPCSR(pdlString)) {
            pdlList.add(ExtendedInfo.PDLType.RPCSR);
        }

        if (isSupportDDST(pdlString)) {
            pdlList.add(ExtendedInfo.PDLType.DDST);
        }

        return pdlList;
    }

    static String getDeviceModelName(final String ipAddress) {
        ArrayList<Object> fetchedList = fetchSnmpResult(ipAddress, RICOH_DEVICE_NAME_OID,
                (byte) 0xA0, sDeviceSNMPVersion, 0);
        if (null == fetchedList || 0 == fetchedList.size()) {
            RMLogger.e("getDeviceModelName", "fetchedList is empty or null.");
            return null;
        }
        // The cast assumes a string result. A null entry (an unconvertible variable) comes back as
        // a null name.
        String deviceName = (String) fetchedList.get(0);
        return deviceName;
    }

    /**
     * This method gets information of SNMP agent (Printer etc.).
     *
     * @param ipAddress The IP address of target device which is target of connecting to.
     * @param oid       SNMP OID.
     * @return The last non-empty OctetString value found under {@code oid}.
     */
    @SuppressWarnings("JavadocReference")
    private static OctetString walkMFPSnmpInfo(final String ipAddress, final int[] oid) {

        // If nothing matches or any step fails, the result stays empty, so callers get "" and
        // never null.
        OctetString oString = new OctetString();

        // OID of subsequent tree
        OID nextOid;
        OID baseOid = new OID(oid);

        Address targetAddress = GenericAddress.parse(PROTOCOL + ipAddress + PORT);

        Snmp snmp = null;
        DefaultUdpTransportMapping udpMapping = null;

        try {

            // Generate SNMP Session
            udpMapping = new DefaultUdpTransportMapping();
            snmp = new Snmp(udpMapping);
            // The transport must be listening before send, or responses are never received and
            // send times out.
            udpMapping.listen();

            // Create Target
            CommunityTarget comtarget = new CommunityTarget();
            // All three request paths use the "public" community.
            comtarget.setCommunity(new OctetString("public"));
            comtarget.setAddress(targetAddress);
            comtarget.setRetries(RETRIES);
            comtarget.setTimeout(TIME_OUT);
            // The version comes from the shared static field. Until it is set, it is 0, which
            // equals SnmpConstants.version1, so requests are GETNEXT.
            comtarget.setVersion(sDeviceSNMPVersion);

            nextOid = baseOid;
            boolean isLoopWalk = true;

            while (isLoopWalk) {

                // Create PDU
                PDU request = new PDU();
                request.add(new VariableBinding(nextOid));

                // PDU type
                // v1 : GetNextRequest
                // v2c : GetBulkRequest
                if (sDeviceSNMPVersion == SnmpConstants.version1) {
                    request.setType(PDU.GETNEXT);
                } else {
                    request.setType(PDU.GETBULK);
                }
                request.setNonRepeaters(0);
                // With GETBULK, one round trip can return up to 9 successors. With GETNEXT, each
                // round returns one binding.
                request.setMaxRepetitions(9);

                // send PDU to target
                ResponseEvent respEvnt = snmp.send(request, comtarget);

                // get response
                if (respEvnt != null) {

                    PDU response = respEvnt.getResponse();
                    if (response == null) {
                        RMLogger.e("walkMFPSnmpInfo", "responsePdu is null.");
                        break;
                    }

                    List<? extends VariableBinding> varBindings = response.getVariableBindings();

                    for (VariableBinding var : varBindings) {
                        nextOid = var.getOid();
                        // A binding outside the base subtree marks the end of the walk, and so
                        // does a null OID. This is the only exit other than a missing response or
                        // an exception.
                        if (nextOid != null && nextOid.startsWith(baseOid)) {

                            // get variable value ( OctetString )
                            Variable vb = var.getVariable();
                            if (vb != null) {
                                String vbString = vb.toString();
                                if (vbString.length() > 0) {
                                    if (vb instanceof OctetString) {
                                        // A later non-empty OctetString replaces an earlier one,
                                        // so the last match in the walk wins. Values of other
                                        // types are skipped, but they still advance nextOid.
                                        oString = (OctetString) vb;
                                    }
                                }
                            }
                        } else {
                            isLoopWalk = false;
                            break;
                        }
                    }

                } else {
                    RMLogger.e("walkMFPSnmpInfo", "respEvent is null.");
                    break;
                }
            }

            udpMapping.close();
            snmp.close();

        } catch (Exception e) {
            RMLogger.e("walkMFPSnmpInfo", "Exception", e);

        } finally {

            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                    RMLogger.w("walkMFPSnmpInfo", "IOException", e);
                }
            }
            if (udpMapping != null) {
                try {
                    udpMapping.close();
                } catch (IOException e) {
                    RMLogger.w("walkMFPSnmpInfo", "IOException", e);
                }
            }
        }

        return oString;
    }

    /**
     * This method walks the SNMP tree and collects the PDL values.
     *
     * @param ipAddress The IP address of target device which is target of connecting to.
     * @param targetOid SNMP OID.
     * @param version   SNMP version.
     * @return Collected values, each followed by "%".
     */
    @SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "PMD.UnnecessaryFullyQualifiedName",
            "PMD.NcssMethodCount"})
    private static StringBuffer snmpWalk(final String ipAddress, final int[] targetOid,
                                         final int version) {

        // OID in subsequent tree
        OID nextOid;
        OID baseOid = new OID(targetOid);
        OID compOid = new OID(PDL_COMPARE_OID);
        StringBuffer values = new StringBuffer();

        Address targetAddress = GenericAddress.parse(PROTOCOL + ipAddress + PORT);

        Snmp snmp = null;
        DefaultUdpTransportMapping udpMapping = null;

        try {

            // Generate SNMP Session
            udpMapping = new DefaultUdpTransportMapping();
            snmp = new Snmp(udpMapping);
            udpMapping.listen();

            // Create Target
            CommunityTarget comtarget = new CommunityTarget();
            comtarget.setCommunity(new OctetString("public"));
            comtarget.setAddress(targetAddress);
            comtarget.setRetries(RETRIES);
            comtarget.setTimeout(TIME_OUT);
            comtarget.setVersion(version);

            nextOid = baseOid;
            boolean isLoopWalk = true;

            while (isLoopWalk) {

                // Create PDU
                PDU request = new PDU();
                request.add(new VariableBinding(nextOid));

                // PDU type
                // v1 : GetNext
                // v2c : GetBulk
                if (version == SnmpConstants.version1) {
                    request.setType(PDU.GETNEXT);
                } else {
                    request.setType(PDU.GETBULK);
                }
                request.setNonRepeaters(0);
                request.setMaxRepetitions(9);

                // send and get response
                ResponseEvent respEvnt = snmp.send(request, comtarget);

                if (respEvnt != null) {

                    PDU response = respEvnt.getResponse();
                    if (response == null) {
                        RMLogger.e("snmpWalk", "responsePdu is null.");
                        break;
                    }

                    List<? extends VariableBinding> table = response.getVariableBindings();

                    // Each value is followed by "%", and values after the first in a response are
                    // preceded by ",". For example, two bindings give "PCL 6%,RPCS%".
                    for (VariableBinding nextVB : table) {

                        // The separator is written before the subtree check, so the text can end
                        // with "," when the walk leaves the subtree. The PDL checks use substring
                        // matching, so this does not affect them.
                        if (!table.get(0).equals(nextVB)) {
                            values.append(",");
                        }

                        // The last OID read becomes the start of the next request, so each round
                        // continues from where the previous one stopped.
                        nextOid = nextVB.getOid();
                        // The check uses PDL_COMPARE_OID, the parent of PDL_OID without the
                        // trailing 0, because a walk started at ...5.1.0 gets its successors (for
                        // example ...5.1.1, ...5.1.2), and those never start with ...5.1.0 itself.
                        if (nextOid != null && nextOid.startsWith(compOid)) {
                            values.append(nextVB.toValueString());
                            values.append("%");
                        } else {
                            isLoopWalk = false;
                            break;
                        }
                    }

                } else {
                    RMLogger.e("snmpWalk", "respEvnt is null.");
                    break;
                }
            }

            udpMapping.close();
            snmp.close();

        } catch (Exception ex) {
            RMLogger.e("snmpWalk", "Exception", ex);

        } finally {

            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                    RMLogger.w("snmpWalk", "IOException", e);
                }
            }
            if (udpMapping != null) {
                try {
                    udpMapping.close();
                } catch (IOException e) {
                    RMLogger.w("snmpWalk", "IOException", e);
                }
            }

        }

        return values;
    }

    /**
     * This method fetch the SNMP result.
     *
     * @param ipAddress The IP address of target device.
     * @param targetOid Target OID array.
     * @param type      RequestPDU type such as GET(0xA0) or GET_BULK(0xA5).
     * @param version   SNMP version.
     * @param index     Extracting point of {@code targetOid} when {@code version} is SNMPv1.
     */
    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    private static ArrayList<Object> fetchSnmpResult(final String ipAddress,
                                                     final int[][] targetOid,
                                                     final int type, final int version,
                                                     final int index) {

        ArrayList<Object> values = new ArrayList<Object>();

        Address targetAddress = GenericAddress.parse(PROTOCOL + ipAddress + PORT);

        Snmp snmp = null;
        DefaultUdpTransportMapping udpMapping = null;

        try {

            // Generate SNMP Session
            udpMapping = new DefaultUdpTransportMapping();
            snmp = new Snmp(udpMapping);
            udpMapping.listen();

            // Create Target
            CommunityTarget comtarget = new CommunityTarget();
            comtarget.setCommunity(new OctetString("public"));
            comtarget.setAddress(targetAddress);
            comtarget.setRetries(RETRIES);
            comtarget.setTimeout(TIME_OUT);
            comtarget.setVersion(version);

            // Create PDU
            PDU request = new PDU();
            // For SNMPv1, only targetOid[index] is requested, and index must be in range. An
            // out-of-range index throws inside the try, and the caller gets an empty list.
            if (version == SnmpConstants.version1) {
                VariableBinding binding = new VariableBinding(new OID(targetOid[index]));
                request.add(binding);

            } else {
                for (int[] aTargetOid : targetOid) {
                    VariableBinding binding = new VariableBinding(new OID(aTargetOid));
                    request.add(binding);
                }
            }
            request.setType(type);

            // send PDU to target
            ResponseEvent respEvnt = snmp.send(request, comtarget);

            // get response
            if (respEvnt != null) {

                PDU response = respEvnt.getResponse();
                if (response == null) {
                    RMLogger.e("fetchSnmpResult", "responsePdu is null.");

                } else {
                    List<? extends VariableBinding> table = response.getVariableBindings();
                    // The result keeps one entry per returned binding, in response order. An entry
                    // is null when parseVariable cannot convert the variable.
                    for (VariableBinding nextVB : table) {
                        Variable var = nextVB.getVariable();
                        Object obj = parseVariable(var);
                        values.add(obj);

                    }
                }
            } else {
                RMLogger.e("fetchSnmpResult", "respEvnt is null.");
            }

            udpMapping.close();
            snmp.close();

        } catch (Exception ex) {
            RMLogger.e("fetchSnmpResult", "Exception", ex);

        } finally {

            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException e) {
                    RMLogger.w("fetchSnmpResult", "IOException", e);
                }
            }
            if (udpMapping != null) {
                try {
                    udpMapping.close();
                } catch (IOException e) {
                    RMLogger.w("fetchSnmpResult", "IOException", e);
                }
            }
        }

        return values;
    }

    /**
     * Get object for each character of the SNMP response.
     *
     * @param var Target object for conversion.
     * @return Transformed object.
     */
    private static Object parseVariable(final Variable var) {

        if (var == null) {
            RMLogger.e("parseVariable", "var is null.");
            return null;
        }

        Object getValueObject = null;

        if (var instanceof OctetString) {
            OctetString octetString = (OctetString) var;

            // If string is unprintable, convert it into Hex octetString.
            if (!octetString.isPrintable()) {
                // For a non-printable value, toString() gives colon-separated hex, which
                // fromHexString turns back into bytes before decoding.
                octetString = OctetString.fromHexString(var.toString());
            }

            try {
                // The bytes are decoded as Shift_JIS. If that charset is not available, the result
                // is null.
                getValueObject = new String(octetString.getValue(), "Shift_JIS");
            } catch (UnsupportedEncodingException e) {
                RMLogger.e("parseVariable", "UnsupportedEncodingException", e);
            }

        } else if (var instanceof Integer32) {
            // Integer32 values are returned boxed as Integer. Any other variable type yields null.
            getValueObject = var.toInt();
        }

        return getValueObject;
    }

    /**
     * PDL judgment.(PDF).
     *
     * @param value SNMP acquisition result.
     * @return TRUE(true) if judged as available.
     */
    private static boolean isSupportPdf(final String value) {

        if (value == null) {
            return false;
        }

        // Locale.ENGLISH keeps upper-casing independent of the device's default locale. The match
        // is case-insensitive.
        String pdl = value.toUpperCase(Locale.ENGLISH);
        if (pdl.contains("PDF")) {
            return true;
        }
        return false;
    }

    /**
     * PDL judgment.(RPCS).
     *
     * @param value SNMP acquisition result.
     * @return TRUE(true) if judged as available.
     */
    private static boolean isSupportRPCS(final String value) {

        if (value == null) {
            return false;
        }

        String pdl = value.toUpperCase(Locale.ENGLISH);
        // The "%" that snmpWalk appends after each value keeps "RPCS RASTER%" from counting as
        // plain RPCS; only a value that ends in "RPCS" matches here.
        if (pdl.contains("RPCS%")) {
            return true;
        }
        return false;
    }

    /**
     * PDL judgment. (PCL6).
     *
     * @param value SNMP acquisition result.
     * @return TRUE(true) if judged as available.
     */
    private static boolean isSupportPCL6(final String value) {

        if (value == null) {
            return false;
        }

        for (String pcl6Str : PCL6_STRS) {
            String pdl = value.toUpperCase(Locale.ENGLISH);
            if (pdl.contains(pcl6Str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PDL judgment. (RPCSR).
     *
     * @param value SNMP acquisition result.
     * @return TRUE(true) if judged as available.
     */
    private static boolean isSupportRPCSR(final String value) {

        if (value == null) {
            return false;
        }

        String pdl = value.toUpperCase(Locale.ENGLISH);
        // A value containing "RPCS RASTER" matches RPCSR but not RPCS.
        if (pdl.contains("RPCS RASTER")) {
            return true;
        }
        return false;
    }

    /**
     * PDL judgment. (DDST).
     *
     * @param value SNMP acquisition result.
     * @return TRUE(true) if judged as available.
     */
    private static boolean isSupportDDST(final String value) {

        if (null == value) {
            return false;
        }

        String pdl = value.toUpperCase(Locale.ENGLISH);
        // DDST is reported when the PDL string contains "WINSTYLER" in any case.
        if (pdl.contains("WINSTYLER")) {
            return true;
        }

        return false;
    }
}
