package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.HttpConnection;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a transaction's url into the server part (scheme, host and port) and the path. The path
 * may hold {name} segments, which java.net.URI rejects, so it is split off by text.
 */
public final class HttpFluentUtils {
    private static final Pattern SERVER_PART = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*");

    private HttpFluentUtils() {
    }

    /**
     * For example, "http://localhost:8080/users/{id}" gives "/users/{id}", and
     * "http://localhost:8080" gives "/".
     */
    public static String createPath(String url) {
        String path = SERVER_PART.matcher(url).replaceFirst("");
        return path.isEmpty() ? "/" : path;
    }

    /**
     * For example, "http://localhost:8080/users" gives "http://localhost:8080".
     */
    public static String removePath(String url) {
        Matcher serverPart = SERVER_PART.matcher(url);
        return serverPart.find() ? serverPart.group() : url;
    }

    /**
     * A connection to the url's port; without a port, 443 for https and 80 otherwise.
     */
    public static HttpConnection createConnection(String url) {
        URI uri = URI.create(removePath(url));
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        return new HttpConnection(port);
    }
}
