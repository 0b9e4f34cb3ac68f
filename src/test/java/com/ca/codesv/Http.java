/*
 * Shared test helpers: transaction registers a transaction on the single HttpProtocolServer
 * instance, and send makes a real HTTP call and returns status and body as one string.
 */
package com.ca.codesv;

import com.ca.codesv.protocols.http.HttpProtocolServer;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpTransactionBuilderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test helpers: a transaction on the shared virtual server, and a real HTTP client.
 */
public final class Http {

    public static HttpTransactionBuilderImpl transaction(String method, String url) {
        return new HttpTransactionBuilderImpl(new ApiWrapperImpl(), HttpProtocolServer.getInstance(), method, url);
    }

    /**
     * Sends a request and returns "status body"; headers are given as name, value pairs.
     */
    public static String send(String method, String url, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A null body sends nothing, while an empty string still opens the output and sends zero
        // bytes.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error statuses, so the error stream is
        // read instead; when that is null the result is just the status and a space, as in "404 ".
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}
