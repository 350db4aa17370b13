/*
 * Asks a USB-attached machine for its configuration by sending a PJL INFO CONFIG command and
 * parses the text reply into a map from each setting name to its list of values.
 * receiveMachineInfo picks the device, uses the first interface and its first in and out
 * endpoints, sends the command, and starts reading the reply only after the send succeeds. The
 * reply goes through createMachineInformationMap before handler.onSuccess; a failure in either the
 * send or the receive goes to handler.onFailure, and nothing is retried.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a class that gets the machine information over USB
 * by sending a PJL INFO CONFIG command.
 */
class MachineInformationFetcher {
    private static final String TAG = MachineInformationFetcher.class.getSimpleName();

    private final Context mContext;

    private static final byte[] PJL_COMMAND_HEADER = {0x1B, 0x25, 0x2D, 0x31, 0x32, 0x33, 0x34, 0x35, 0x58};

    private static final String PJL_COMMAND_INFO_CONFIG = "@PJL INFO CONFIG" + "\n";

    /**
     * Matches a list header such as "PAPERS [3 ENUMERATED]": group 1 is the name and group 2 is
     * how many value lines follow.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("([^\\[\\]]+)\\s*\\[(\\d+)\\s*ENUMERATED\\]");
    private static final Pattern VALUE_PATTERN = Pattern.compile("\\s*(.+)");
    /**
     * Matches a single "NAME=VALUE" line with an optional leading form feed; neither side may
     * contain '=', and the key is not trimmed.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("\\f?([^=]+)=([^=]+)");

    public interface ReceivedHandler {
        void onSuccess(Map<String, List<String>> values);

        void onFailure(UsbConnectionError error);
    }

    public MachineInformationFetcher(Context context) {
        this.mContext = context;
    }

    public void receiveMachineInfo(final ReceivedHandler handler) {
        final UsbDeviceManager usbDeviceManager = new UsbDeviceManager(mContext);
        // Nothing here checks for a missing device, interface or endpoint; this assumes a matching
        // machine is attached.
        final UsbDevice device = UsbConnectionSupport.getRicohMachine(usbDeviceManager.getDeviceList());
        final UsbInterface usbIF = device.getInterface(0);
        final List<UsbEndpoint> inEndpoints = new ArrayList<>();
        final List<UsbEndpoint> outEndpoints = new ArrayList<>();
        usbDeviceManager.usbInterfaceToEndPoint(usbIF, inEndpoints, outEndpoints);
        final UsbEndpoint outEndpoint = outEndpoints.get(0);
        final UsbEndpoint inEndpoint = inEndpoints.get(0);

        usbDeviceManager.transfer(device, usbIF, outEndpoint, makePjlInfoCommand(), new DataTransferHandler() {
            @Override
            public void onSuccess() {
                usbDeviceManager.receive(device, usbIF, inEndpoint, new DataReceiveHandler() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        Log.i(TAG, "Receive data : " + (bytes == null ? "" : new String(bytes)));
                        // A null reply is still reported as success, with a null map.
                        handler.onSuccess(createMachineInformationMap(bytes));
                    }

                    @Override
                    public void onFailure(UsbConnectionError error) {
                        handler.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(UsbConnectionError error) {
                handler.onFailure(error);
            }
        });
    }

    private byte[] makePjlInfoCommand() {
        return makePjlCommand(PJL_COMMAND_INFO_CONFIG);
    }

    private byte[] makePjlCommand(String body) {
        // The header is written both before and after the command body, so the buffer holds two
        // copies of it.
        ByteBuffer pjlCommandBuffer = ByteBuffer.allocate(PJL_COMMAND_HEADER.length * 2 + body.length() + 1);
        pjlCommandBuffer.put(PJL_COMMAND_HEADER);
        pjlCommandBuffer.put(body.getBytes());
        pjlCommandBuffer.put(PJL_COMMAND_HEADER);

        return pjlCommandBuffer.array();
    }

    private Map<String, List<String>> createMachineInformationMap(byte[] receivedData) {
        if (receivedData == null) {
            return null;
        }

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(receivedData)));
        Map<String, List<String>> resultMap = new HashMap<>();
        String line;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("@")) {
                    // command and label
                    continue;
                }

                Matcher keyMatcher = KEY_PATTERN.matcher(line);
                Matcher keyValueMatcher = KEY_VALUE_PATTERN.matcher(line);
                if (keyMatcher.matches()) {
                    String key = keyMatcher.group(1).trim();
                    // A repeated list name replaces the earlier entry and its values.
                    resultMap.put(key, new ArrayList<String>());

                    int size = Integer.parseInt(keyMatcher.group(2));
                    // Every following line counts toward the stated number, even one that does not
                    // match VALUE_PATTERN, such as an empty line, which is dropped; reading stops
                    // early at the end of the data.
                    for (int i = 0; i < size; i++) {
                        String subline = bufferedReader.readLine();
                        if (subline == null) {
                            break;
                        }

                        Matcher valueMatcher = VALUE_PATTERN.matcher(subline);
                        if (valueMatcher.matches()) {
                            resultMap.get(key).add(valueMatcher.group(1));
                        }
                    }
                } else if (keyValueMatcher.matches()) {
                    // A single value is stored as an immutable one-element list, so callers cannot
                    // add to it.
                    resultMap.put(keyValueMatcher.group(1), Collections.singletonList(keyValueMatcher.group(2)));
                }
            }
        } catch (IOException e) {
            // On a read error the entries parsed so far are still returned.
            Log.e(TAG, "Parsing config data failed : exception = " + e);
        }

        return resultMap;
    }
}
