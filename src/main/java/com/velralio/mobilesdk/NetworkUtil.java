/*
 * Resolves a host name to an InetAddress on a separate thread, and turns a long that holds an IPv4
 * address in its low 32 bits into an Inet4Address. Failures are logged and come back as null
 * rather than as exceptions.
 */
package com.velralio.mobilesdk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class NetworkUtil {

    private NetworkUtil() {
    }

    static InetAddress getInetAddressByName(final String host) {

        // The lookup runs on its own thread while the caller blocks in future.get(); shutdown()
        // lets that thread exit once its single task ends, without cancelling it.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<InetAddress> future = service.submit(new Callable<InetAddress>() {
            @Override
            public InetAddress call() throws Exception {
                return InetAddress.getByName(host);
            }
        });
        service.shutdown();

        InetAddress inetAddress = null;
        try {
            // Both an interrupted wait and a failed lookup (for example an unknown host) leave
            // inetAddress null.
            inetAddress = future.get();
        } catch (InterruptedException e) {
            RMLogger.w("getInetAddressByName", "InterruptedException", e);
        } catch (ExecutionException e) {
            RMLogger.w("getInetAddressByName", "ExecutionException", e);
        }

        return inetAddress;
    }

    static InetAddress getInetAddressByByteOrder(long ip) {
        byte[] longBytes = ByteBuffer.allocate(8).putLong(ip).array();
        byte[] intBytes = new byte[4];
        System.arraycopy(longBytes, 4, intBytes, 0, 4);
        return getInetAddressByByteOrder(intBytes);
    }

    private static InetAddress getInetAddressByByteOrder(byte[] byteAddress) {
        InetAddress inetAddress = null;
        try {
            // getByAddress does no network lookup and throws UnknownHostException only when the
            // array length is neither 4 nor 16.
            inetAddress = Inet4Address.getByAddress(byteAddress);
        } catch (UnknownHostException e) {
            RMLogger.e("getInetAddressByByteOrder", "UnknownHostException", e);
        }

        return inetAddress;
    }
}
