/*
 * Runs a one-shot HTTP listener on a background thread that waits for a single request to an
 * expected path and reports the outcome to an HTTPServerHandler. HTTPServer only wraps
 * HttpServerRunner: run() starts its thread, setTimeout arms a timer that closes the listening
 * socket if no matching request has arrived, and stop() closes it early. Requests to other paths
 * are closed and waiting continues; the first matching request ends the loop, a POST is handed to
 * accepted together with an HTTPResponseNotifier, and any other method gets 405. The created,
 * error and completed callbacks are posted to the main looper, while accepted is called on the
 * server thread.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class HTTPServer {
    private final HttpServerRunner mHttpServerRunner;

    HTTPServer(String path, int port, HTTPServerHandler handler) {
        mHttpServerRunner = new HttpServerRunner(path, port, handler);
    }

    void setTimeout(int timeoutMillis) {
        mHttpServerRunner.setTimeout(timeoutMillis);
    }

    void run() {
        new Thread(mHttpServerRunner).start();
    }

    void stop() {
        mHttpServerRunner.stop();
    }

    interface HTTPServerHandler {
        void created(String path);

        void error(ErrorReason reason);

        void accepted(HTTPRequest request, HTTPResponseNotifier notifier);

        void completed(HTTPRequest request);
    }

    interface HTTPResponseNotifier {
        void ok();

        void error(String result);
    }

    enum ErrorReason {
        TIME_OUT, FAILED_TO_CREATE, OTHER
    }

    private static class HttpServerRunner implements Runnable {
        private static final String CRLF = "\r\n";
        /**
         * Callbacks posted through this handler run on the main thread in the order they were
         * posted.
         */
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private final String mPath;
        private final int mPort;
        private final HTTPServerHandler mHTTPServerHandler;
        /**
         * Written by the server thread, but also closed from the timer thread and from stop().
         */
        private ServerSocket mServerSocket;
        private Timer mTimer;
        /**
         * Set once a matching request arrives, so a timeout firing afterwards does nothing.
         */
        private AtomicBoolean mIsAccepted;
        /**
         * Once set, queued error and completed callbacks are dropped and a socket created after
         * the stop is closed at once.
         */
        private AtomicBoolean mIsStopped;

        HttpServerRunner(@Nonnull String path, int port, @Nonnull HTTPServerHandler handler) {
            mPath = path;
            mPort = port;
            mHTTPServerHandler = handler;
            mTimer = new Timer();
            mIsAccepted = new AtomicBoolean(false);
            mIsStopped = new AtomicBoolean(false);
        }

        /**
         * The delay counts from this call, not from when run starts; java.util.Timer throws if the
         * timer has already been cancelled or the delay is negative.
         */
        void setTimeout(int timeoutMillis) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mIsAccepted.get()) {
                        return;
                    }
                    closeSocket(null, mServerSocket);
                    RMLogger.i("HttpServerRunner#setTimeout", "[http server] tiemout");
                }
            }, timeoutMillis);
            RMLogger.i("HttpServerRunner#setTimeout", "[http server] set tiemout " + timeoutMillis + " ms");
        }

        @Override
        public void run() {
            RMLogger.i("HttpServerRunner#run", "[http server create] " + mPath + ":" + mPort);
            initHttpServer();
            try {
                mServerSocket = new ServerSocket(mPort);
            } catch (IOException e) {
                RMDebugger.showDebugToast("IOException : " + e.getMessage());
                RMLogger.e("HttpServerRunner#run", "[http server error] IOException", e);
                postError(ErrorReason.FAILED_TO_CREATE);
                return;
            }
            // stop() may have run before the socket existed, when closing it had no effect; this
            // check closes the new socket and exits without any callback.
            if (mIsStopped.get()) {
                closeSocket(null, mServerSocket);
                return;
            }
            postCreated();
            boolean isAccepted = false;
            Socket socket = null;
            HTTPRequest httpRequest = null;
            RMLogger.i("HttpServerRunner#run", "[http server start accept]");
            try {
                // Each pass either handles the request matched on the previous pass or blocks in
                // accept for the next connection.
                while (true) {
                    try {
                        // Cancelling the timer here means the timeout cannot fire once a matching
                        // request is in hand.
                        if (isAccepted) {
                            mIsAccepted.set(true);
                            RMLogger.i("HttpServerRunner#run", "[http server accepted] Request from RICOH device");
                            RMDebugger.showDebugToast("ServerSocket accepted.");
                            if (mTimer != null) {
                                mTimer.cancel();
                            }
                            final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                            // The comparison is case-sensitive, so only exactly "POST" reaches the
                            // handler.
                            if (httpRequest.getMethod().equals("POST")) {
                                final HTTPRequest request = httpRequest;
                                HTTPResponseNotifier httpResponseNotifier = new HTTPResponseNotifier() {
                                    @Override
                                    public void ok() {
                                        writeStatus("HTTP/1.1 200 OK" + CRLF, bw);
                                        postComplete(request);
                                    }

                                    // The caller supplies the whole status line, for example
                                    // "HTTP/1.1 500 Internal Server Error"; only CRLF is appended.
                                    @Override
                                    public void error(@Nonnull String result) {
                                        writeStatus(result + CRLF, bw);
                                        postError(ErrorReason.OTHER);
                                    }
                                };
                                // accepted has to use the notifier before returning: the return
                                // below runs the finally block, which closes the client socket,
                                // and a later write then fails inside writeStatus and is reported
                                // as FAILED_TO_CREATE.
                                mHTTPServerHandler.accepted(httpRequest, httpResponseNotifier);
                            } else {
                                RMDebugger.showDebugToast("write : HTTP/1.1 405 Method Not Allowed");
                                RMLogger.e("HttpServerRunner#run", "[http server request error] Method is not POST : " + httpRequest.getMethod());
                                writeStatus("HTTP/1.1 405 Method Not Allowed" + CRLF, bw);
                                postError(ErrorReason.OTHER);
                            }
                            return;
                        }
                        socket = mServerSocket.accept();
                        httpRequest = new HTTPRequest(socket);
                        RMLogger.i("HttpServerRunner#run", "[http server request] request : " + httpRequest.toString());
                        // Only an exact, case-sensitive match counts: with "/scan" expected,
                        // "/scan?x=1" is rejected and its socket closed.
                        isAccepted = mPath.equals(httpRequest.getPath());
                        if (!isAccepted) {
                            RMLogger.w("HttpServerRunner#run", "[http server accepted] Request from other device. require : " + mPath + ", result : " + httpRequest.getPath());
                            RMDebugger.showDebugToast("ServerSocket accepted from other device. require : " + mPath + ", result : " + httpRequest.getPath());
                            closeSocket(socket, null);
                        }
                    } catch (SocketTimeoutException | SocketException e) {
                        RMDebugger.showDebugToast("timeout.");
                        RMLogger.e("HttpServerRunner#run", "[http server error] SocketTimeoutException | SocketException", e);
                        postError(ErrorReason.TIME_OUT);
                        return;
                    } catch (IOException e) {
                        RMDebugger.showDebugToast("IOException : " + e.getMessage());
                        RMLogger.e("HttpServerRunner#run", "[http server error] IOException", e);
                        postError(ErrorReason.OTHER);
                        return;
                    }
                }
            } finally {
                // Runs on every exit, including the return after handling a request.
                closeSocket(socket, mServerSocket);
            }
        }

        /**
         * The flag is set before closing, so the resulting accept failure is not reported.
         */
        public void stop() {
            RMLogger.i("HttpServerRunner#stop", "[http server] server stop");
            mIsStopped.set(true);
            closeSocket(null, mServerSocket);
        }

        /**
         * Resets the accepted flag at the start of each run, before any request can arrive.
         */
        private void initHttpServer() {
            mIsAccepted = new AtomicBoolean(false);
        }

        /**
         * Writes only a status line with no headers or body; a failed write or flush is reported
         * as FAILED_TO_CREATE.
         */
        private void writeStatus(String target, BufferedWriter bw) {
            try {
                bw.write(target);
                bw.flush();
            } catch (IOException e) {
                RMDebugger.showDebugToast("IOException : " + e.getMessage());
                RMLogger.e("HttpServerRunner#run", "catch throwable", e);
                postError(ErrorReason.FAILED_TO_CREATE);
            }
        }

        private void postCreated() {
            RMDebugger.showDebugToast("http server created.\n" + mPath + "\n" + mPort);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHTTPServerHandler.created(mPath);
                }
            });
        }

        private void postComplete(final HTTPRequest req) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsStopped.get()) {
                        mHTTPServerHandler.completed(req);
                    }
                }
            });
        }

        private void postError(final ErrorReason reason) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsStopped.get()) {
                        mHTTPServerHandler.error(reason);
                    }
                }
            });
        }

        /**
         * Either argument may be null, and close failures are only logged, so the same socket can
         * be passed more than once.
         */
        private void closeSocket(@Nullable Socket socket, @Nullable ServerSocket serverSocket) {
            if (socket != null) {
                try {
                    socket.close();
                    RMDebugger.showDebugToast("close socket");
                    RMLogger.i("HttpServerRunner#closeSocket", "socket is closed");
                } catch (IOException e) {
                    RMLogger.w("HttpServerRunner#run", "catch IOException", e);
                }
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    RMDebugger.showDebugToast("close serverSocket");
                    RMLogger.i("HttpServerRunner#closeSocket", "serverSocket is closed");
                } catch (IOException e) {
                    RMLogger.w("HttpServerRunner#run", "catch IOException", e);
                }
            }
        }
    }
}
