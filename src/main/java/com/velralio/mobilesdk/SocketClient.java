/*
 * Sends print data to a network printer over one TCP connection to port 9100. initialize connects
 * on mExeService and wraps the socket output in a 4096-byte buffer; writeData and writeFileData
 * then queue writes into that buffer, each wrapped in a DataSender. notifyWriteEnd flushes, waits
 * a second, closes the connection and reports COMPLETED, and notifyWriteSuspend closes it and
 * reports SUSPENDED. The public methods check mIsClosed on the caller's thread, while socket work
 * runs on the executor. I/O failures close the connection through finalizeOutputStream and report
 * ERROR_OCCURED through callbackPscResult.
 */
package com.velralio.mobilesdk;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Print Service Client Class using TCP Socket Communication.
 * <br/>
 * Use to send data for external printer devices.
 * <br/>
 * */
class SocketClient extends PrintServiceClient {
    /**
     * TCP port number for printing service. (9100)
     * <br/>
     */
    private static final int TCP_PORT_NUMBER = 9100;
    /**
     * Connect timeout in milliseconds (1000 * 10 = 10000), used only by mSocket.connect.
     */
    private static final int TIMEOUT = 1000 * 10; /* 10 seconds */
    /**
     * Created with the client and final; a closed Socket cannot connect again, so an initialize
     * after finalizeOutputStream ends in the SocketException branch.
     */
    private final Socket mSocket = new Socket();
    /**
     * Null until initialize connects; every write and the final flush go through it.
     */
    private BufferedOutputStream mBufferedOut;

    /**
     * Passed to each DataSender start, so a sender's noReplyInFixedPeriod turns into
     * callbackConfirm on this client.
     */
    private DataSender.DataSenderListener mDataSenderListener = new DataSender.DataSenderListener() {
        @Override
        public void noReplyInFixedPeriod(PrintServiceClient printServiceClient) {
            printServiceClient.callbackConfirm();
        }
    };

    SocketClient(String ipHost, PrintServiceClientListener listener) {
        super(ipHost, listener);
    }

    /**
     * Attempts to connect the device designated by IpHost.
     */
    @Override
    void initialize() {
        // connect blocks for up to TIMEOUT, so it runs on the executor and not on the caller's
        // thread.
        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocket.setKeepAlive(true);

                    mSocket.connect(new InetSocketAddress(mIpHost, TCP_PORT_NUMBER), TIMEOUT);
                    // Writes smaller than 4096 bytes stay in this buffer until it fills or
                    // notifyWriteEnd flushes it.
                    mBufferedOut = new BufferedOutputStream(mSocket.getOutputStream(), 4096);

                    // The flags are cleared only after a successful connect, so writes are
                    // accepted only from then on.
                    mIsClosed = false;
                    mIsNotifiedCallback = false;
                } catch (IllegalArgumentException e) {
                    RMLogger.e("initialize", "catch IllegalArgumentException", e);
                    finalizeOutputStream();
                    callbackPscResult(
                            PscResult.ERROR_OCCURED,
                            PrintServiceClientError.CONNECTION_UNREACHABLE);
                } catch (SocketException e) {
                    RMLogger.e("initialize", "catch SocketException", e);
                    finalizeOutputStream();
                    callbackPscResult(
                            PscResult.ERROR_OCCURED,
                            PrintServiceClientError.CONNECTION_UNREACHABLE);
                } catch (SocketTimeoutException e) {
                    RMLogger.e("initialize", "catch SocketTimeoutException", e);
                    finalizeOutputStream();
                    callbackPscResult(
                            PscResult.ERROR_OCCURED,
                            PrintServiceClientError.CONNECTION_UNREACHABLE);
                } catch (IOException e) {
                    RMLogger.e("initialize", "catch IOException", e);
                    finalizeOutputStream();
                    callbackPscResult(
                            PscResult.ERROR_OCCURED,
                            PrintServiceClientError.OTHER);
                }
            }
        });
    }

    /**
     * Write data to the device.
     */
    @Override
    void writeData(final byte[] data) {
        // Null or empty data queues nothing and reports nothing; a closed client drops the write
        // without a callback.
        if (mIsClosed || data == null || data.length == 0) {
            return;
        }

        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                // send returns true only when the bytes reached the buffer; error branches close
                // the client first, so later calls stop at mIsClosed.
                new DataSender(SocketClient.this) {

                    @Override
                    boolean send() {
                        try {
                            mBufferedOut.write(data);
                            return true;
                        } catch (SocketTimeoutException e) {
                            RMLogger.e("writeData", "catch SocketTimeoutException", e);
                            finalizeOutputStream();
                            callbackPscResult(
                                    PscResult.ERROR_OCCURED,
                                    PrintServiceClientError.CONNECTION_TIMEOUT);
                        } catch (IOException e) {
                            RMLogger.e("writeData", "catch IOException", e);
                            finalizeOutputStream();
                            callbackPscResult(
                                    PscResult.ERROR_OCCURED,
                                    PrintServiceClientError.OTHER);
                        }
                        return false;
                    }

                }.start(mDataSenderListener);
            }
        });
    }

    /**
     * Write data to the device.
     * <br/>
     * using File.
     */
    @Override
    void writeFileData(final String filePath) {
        // A missing file is not checked here; it fails inside the task as a FileNotFoundException
        // and is reported as OTHER.
        if (mIsClosed || filePath == null) {
            return;
        }

        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                FileInputStream in = null;

                try {
                    in = new FileInputStream(filePath);

                    // One 4096-byte array is reused for every chunk.
                    byte[] data = new byte[4096];
                    int zRead;
                    boolean isRun = true;

                    // The loop ends when read returns -1 or when a chunk's DataSender start
                    // returns false. Example: a 10000-byte file is sent as 4096, 4096 and 1808
                    // bytes.
                    while (0 <= (zRead = in.read(data)) && isRun) {
                        final int tmpLen = zRead;
                        // buf is the same array as data, not a copy; the next read overwrites it.
                        final byte[] buf = data;

                        isRun = new DataSender(SocketClient.this) {

                            @Override
                            boolean send() {
                                boolean result = false;
                                try {
                                    // Only tmpLen bytes are written, so the shorter last chunk
                                    // carries no stale bytes from the previous one.
                                    mBufferedOut.write(buf, 0, tmpLen);
                                    result = true;
                                } catch (SocketTimeoutException e) {
                                    RMLogger.e("writeFileData", "catch SocketTimeoutException", e);
                                    finalizeOutputStream();
                                    callbackPscResult(
                                            PscResult.ERROR_OCCURED,
                                            PrintServiceClientError.CONNECTION_TIMEOUT);
                                } catch (IOException e) {
                                    RMLogger.e("writeFileData", "catch IOException", e);
                                    finalizeOutputStream();
                                    callbackPscResult(
                                            PscResult.ERROR_OCCURED,
                                            PrintServiceClientError.OTHER);
                                }
                                return result;
                            }

                        }.start(mDataSenderListener);
                    }

                } catch (IOException e) {
                    RMLogger.e("writeFileData", "catch IOException", e);
                    finalizeOutputStream();
                    callbackPscResult(
                            PscResult.ERROR_OCCURED,
                            PrintServiceClientError.OTHER);
                } finally {
                    // The file is closed on every path; a failed close is only logged.
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        RMLogger.w("writeFileData", "catch IOException", e);
                    }
                }
            }
        });
    }

    /**
     * Notify completion of data writing to the device.
     */
    @Override
    void notifyWriteEnd() {
        if (mIsClosed) {
            return;
        }

        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                DataSender dataSender = new DataSender(SocketClient.this) {

                    @Override
                    boolean send() {
                        try {
                            // Pushes the bytes still held in the buffer out to the socket.
                            mBufferedOut.flush();

                            // The connection stays open for one second after the flush before
                            // finally closes it.
                            Thread.sleep(1000);
                            return true;
                        } catch (SocketTimeoutException e) {
                            RMLogger.e("notifyWriteEnd", "catch SocketTimeoutException", e);
                            callbackPscResult(
                                    PscResult.ERROR_OCCURED,
                                    PrintServiceClientError.CONNECTION_TIMEOUT);
                        } catch (IOException e) {
                            RMLogger.e("notifyWriteEnd", "catch IOException", e);
                            callbackPscResult(
                                    PscResult.ERROR_OCCURED,
                                    PrintServiceClientError.OTHER);
                        } catch (InterruptedException e) {
                            RMLogger.w("notifyWriteEnd", "catch InterruptedException", e);
                        } finally {
                            // Runs on success too, so one notifyWriteEnd always ends the
                            // connection.
                            finalizeOutputStream();
                        }
                        return false;
                    }

                };

                // COMPLETED is reported only when start returns true.
                if (dataSender.start(mDataSenderListener)) {
                    callbackPscResult(PscResult.COMPLETED, null);
                }
            }
        });
    }

    /**
     * Suspend this client.
     */
    @Override
    void notifyWriteSuspend() {
        if (mIsClosed) {
            return;
        }

        mExeService.submit(new Runnable() {
            @Override
            public void run() {
                // Closing goes through the same path as errors; it is followed by SUSPENDED rather
                // than an error.
                finalizeOutputStream();
                callbackPscResult(PscResult.SUSPENDED, null);
            }
        });
    }

    private void finalizeOutputStream() {
        // Set before closing, so later calls return early even if close throws.
        mIsClosed = true;

        try {
            if (mBufferedOut != null) {
                // BufferedOutputStream.close flushes pending bytes first, and closing the socket's
                // output stream also closes the socket.
                mBufferedOut.close();
            }
            if (mSocket != null) {
                // Also covers a failed connect, where mBufferedOut was never created.
                mSocket.close();
            }
        } catch (IOException e) {
            // Close failures are only logged; the client still counts as closed.
            RMLogger.w("finalizeOutputStream", "catch IOException", e);
        }
    }
}
