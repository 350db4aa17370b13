// Stand-in for an MFP on this machine: raw print port 9100, SNMP agent on 161 (snmp4j), HTTP on 80 (PJS/IWB paths).
package com.velralio.standin.mfp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInMfp implements Closeable {

    public static final int PRINT_PORT = 9100;
    public static final int SNMP_PORT = 161;
    public static final int HTTP_PORT = 80;

    private static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");
    private static final OID PRT_INTERPRETER_DESCRIPTION = new OID("1.3.6.1.2.1.43.15.1.1.5.1");
    private static final OID SERIAL_NUMBER = new OID("1.3.6.1.4.1.367.3.2.1.2.1.4.0");
    private static final OID SNMP_SET_SERIAL_NO = new OID("1.3.6.1.6.3.1.1.6.1.0");

    private final String mHost;
    private final String mSerial;
    private final String mModel;
    private final TreeMap<OID, Variable> mMib = new TreeMap<>();
    private final BlockingQueue<byte[]> mJobs = new LinkedBlockingQueue<>();
    private ServerSocket mPrintSocket;
    private Snmp mSnmp;
    private HttpServer mHttp;

    public StandInMfp(String host, String serial, String model, String... pdls) {
        mHost = host;
        mSerial = serial;
        mModel = model;
        mMib.put(SYS_NAME, new OctetString(model));
        for (int i = 0; i < pdls.length; i++) {
            mMib.put(new OID(PRT_INTERPRETER_DESCRIPTION).append(i + 1), new OctetString(pdls[i]));
        }
        mMib.put(SERIAL_NUMBER, new OctetString(serial));
        mMib.put(SNMP_SET_SERIAL_NO, new Integer32(0));
    }

    /** Starts the device; the ports are fixed by the SDK, so another run holding them is waited for up to 60 s. */
    public StandInMfp start() throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return bind();
            } catch (java.net.BindException e) {
                close();
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private StandInMfp bind() throws IOException {
        InetAddress address = InetAddress.getByName(mHost);
        mPrintSocket = new ServerSocket();
        mPrintSocket.setReuseAddress(true);
        mPrintSocket.bind(new InetSocketAddress(address, PRINT_PORT));
        ServerSocket server = mPrintSocket;
        Thread printThread = new Thread(() -> acceptJobs(server), "standin-mfp-9100");
        printThread.setDaemon(true);
        printThread.start();

        DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress(address, SNMP_PORT), true);
        mSnmp = new Snmp(udp);
        mSnmp.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
                answer(event);
            }
        });
        mSnmp.listen();

        mHttp = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        mHttp.createContext("/state", exchange -> reply(exchange, 200, "{\"state\":\"idle\"}"));
        mHttp.createContext("/property", exchange -> reply(exchange, 200,
                "{\"serial_number\":\"" + mSerial + "\",\"model_name\":\"" + mModel + "\"}"));
        mHttp.createContext("/iwb/info/license", exchange -> reply(exchange, 200,
                "<license><license-code>" + mSerial + "</license-code></license>"));
        mHttp.start();
        return this;
    }

    /** The next print job received on port 9100, or null after the timeout. */
    public byte[] nextJob(long timeoutMs) throws InterruptedException {
        return mJobs.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        if (mHttp != null) {
            mHttp.stop(0);
            mHttp = null;
        }
        if (mSnmp != null) {
            mSnmp.close();
            mSnmp = null;
        }
        if (mPrintSocket != null) {
            mPrintSocket.close();
            mPrintSocket = null;
        }
    }

    private void acceptJobs(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                in.transferTo(job);
                // a connection closed without data is a reachability check, not a job
                if (job.size() > 0) {
                    mJobs.add(job.toByteArray());
                }
            } catch (IOException e) {
                // socket closed
            }
        }
    }

    private <A extends org.snmp4j.smi.Address> void answer(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null || !"public".equals(new String(event.getSecurityName(), StandardCharsets.US_ASCII))) {
            return;
        }
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        int index = 0;
        for (VariableBinding binding : request.getVariableBindings()) {
            index++;
            // Unlike a standard GETBULK, nonRepeaters is ignored here, so every binding is
            // repeated. A maxRepetitions of 0 still gives one repetition, where a standard agent
            // would return no repeated bindings.
            int repeats = request.getType() == PDU.GETBULK ? Math.max(1, request.getMaxRepetitions()) : 1;
            OID oid = binding.getOid();
            for (int i = 0; i < repeats; i++) {
                Map.Entry<OID, Variable> entry = request.getType() == PDU.GET
                        ? (mMib.containsKey(oid) ? Map.entry(oid, mMib.get(oid)) : null)
                        : mMib.higherEntry(oid);
                // Here a missing object always gives noSuchName for the whole request. An SNMPv2c
                // agent instead answers noSuchObject for a GET and endOfMibView past the end of
                // the MIB, both per binding.
                if (entry == null) {
                    // SNMPv1 reports a missing object as noSuchName on the first binding it failed
                    response.clear();
                    response.addAll(request.getVariableBindings());
                    response.setErrorStatus(PDU.noSuchName);
                    response.setErrorIndex(index);
                    send(event, response);
                    return;
                }
                response.add(new VariableBinding(entry.getKey(), entry.getValue()));
                oid = entry.getKey();
            }
        }
        send(event, response);
    }

    private <A extends org.snmp4j.smi.Address> void send(CommandResponderEvent<A> event, PDU response) {
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            // the requester times out
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
