/*
 * Parses one HTTP request from an accepted socket entirely inside the constructor: header lines up
 * to the first empty line, then the body, the peer address, the request target and the method. The
 * order matters because createBody needs the Content-Length found by createHeaders, and
 * createPath, createMethod and the header fallback in createHostAddress all scan the stored header
 * lines. The request line, such as "POST /scan HTTP/1.1", is kept among those headers and supplies
 * both method and path.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

class HTTPRequest {
    private int mContentLength;
    private List<String> mHeaders;
    private String mContentType;
    private String mBody;
    private String mHostAddress;
    private String mPath;
    /**
     * Group 1 is the method, group 2 the target up to the last whitespace before "HTTP/", group 3
     * the version; "GET /a b HTTP/1.1" gives the path "/a b".
     */
    private final Pattern COMMAND = Pattern.compile("^(\\w+)\\s+(.+?)\\s+HTTP/([\\d.]+)$");
    private String mMethod;

    /**
     * Blocks on the socket stream until the headers end; an IOException while reading propagates
     * to the caller, and the reader is left open so the same socket can still carry the response.
     */
    HTTPRequest(@Nonnull Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        createHeaders(reader);
        createBody(reader);
        createHostAddress(socket);
        createPath();
        createMethod();
    }

    @Nonnull
    String getHostAddress() {
        return mHostAddress != null ? mHostAddress : "";
    }

    @Nonnull
    String getPath() {
        return mPath;
    }

    @Nonnull
    String getMethod() {
        return mMethod;
    }

    @Nonnull
    String getContentType() {
        return mContentType;
    }

    @Nonnull
    String getBody() {
        return mBody;
    }

    private void createHeaders(@Nonnull BufferedReader reader) throws IOException {
        mHeaders = new ArrayList<>();
        // Stops at the blank line closing the header block or at end of stream.
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            mHeaders.add(line);
        }
        // Absent headers give an empty string rather than null; a missing or non-numeric
        // Content-Length such as "abc" leaves the length at 0, which sends createBody down the
        // no-length path.
        mContentType = getHeaderValue("Content-Type");
        String contentLength = getHeaderValue("Content-Length");
        mContentLength = 0;
        if (!TextUtils.isEmpty(contentLength)) {
            try {
                mContentLength = Integer.parseInt(contentLength);
            } catch (NumberFormatException e) {
                mContentLength = 0;
            }
        }
    }

    private void createBody(@Nonnull BufferedReader reader) throws IOException {
        mBody = "";
        // Without a positive length, reads only the chars already available and drops line breaks,
        // so "a\nb" becomes "ab".
        if (mContentLength <= 0) {
            StringBuilder bufferBuilder = new StringBuilder();
            char[] chunk = new char[8192];
            int size;
            while (reader.ready() && (size = reader.read(chunk)) > 0) {
                bufferBuilder.append(chunk, 0, size);
            }
            mBody = bufferBuilder.toString().replaceAll("[\r\n]", "");
            return;
        }
        // The buffer is capped at 8192 chars, so a length of 20000 is read in chunks of up to
        // 8192. The length is counted in bytes of the decoded chars, encoded again.
        char[] buffer = new char[Math.min(mContentLength, 8192)];
        StringBuilder bodyBuilder = new StringBuilder();
        int remaining = mContentLength;
        while (remaining > 0) {
            int size = reader.read(buffer, 0, Math.min(remaining, buffer.length));
            // End of stream before the length is reached keeps whatever was read so far.
            if (size <= 0) {
                break;
            }
            bodyBuilder.append(buffer, 0, size);
            // With Android's default UTF-8, Content-Length 6 and the body "héllo" (5 chars, 6
            // bytes) gives remaining 0 after one read of 5 chars.
            remaining = mContentLength - bodyBuilder.toString().getBytes().length;
        }
        // When nothing was read the body stays the empty string.
        if (bodyBuilder.length() > 0) {
            mBody = bodyBuilder.toString();
        }
    }

    /**
     * The first header line matching COMMAND wins; with none, path and method stay empty strings.
     */
    private void createPath() {
        mPath = "";
        for (String header : mHeaders) {
            final Matcher matcher = COMMAND.matcher(header);
            if (matcher.matches()) {
                mPath = matcher.group(2);
                break;
            }
        }
    }

    private void createMethod() {
        mMethod = "";
        for (String header : mHeaders) {
            final Matcher matcher = COMMAND.matcher(header);
            if (matcher.matches()) {
                mMethod = matcher.group(1);
                break;
            }
        }
    }

    /**
     * The peer address of the socket is used; only when it is empty does the value of a "Client"
     * header take its place.
     */
    private void createHostAddress(Socket socket) {
        mHostAddress = socket.getInetAddress().getHostAddress();
        if (TextUtils.isEmpty(mHostAddress)) {
            mHostAddress = getHeaderValue("Client");
        }
    }

    /**
     * Names match case-insensitively together with the colon, so "content-type: x" matches
     * "Content-Type" but "Content-Typex: y" does not; the value is everything after the first
     * colon, trimmed, and the first matching header wins.
     */
    @Nonnull
    private String getHeaderValue(@Nonnull String key) {
        String value = "";
        key = key.toLowerCase() + ":";
        for (String header : mHeaders) {
            final String trimmedHeader = header.toLowerCase();
            if (trimmedHeader.startsWith(key)) {
                int colonIndex = header.indexOf(":");
                value = header.substring(colonIndex + 1).trim();
                break;
            }
        }
        return value;
    }

    @Nonnull
    @Override
    public String toString() {
        Map<String, Object> info = new HashMap<>();
        info.put("headers", mHeaders.toString());
        info.put("hostAddress", mHostAddress);
        info.put("method", mMethod);
        info.put("contentType", mContentType);
        info.put("contentLength", mContentLength);
        info.put("body", mBody);
        return info.toString();
    }
}
