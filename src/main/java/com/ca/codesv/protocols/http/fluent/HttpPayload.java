package com.ca.codesv.protocols.http.fluent;

import java.nio.charset.StandardCharsets;

/**
 * The body of a request, as the body matchers see it.
 */
public class HttpPayload {
    private final byte[] body;

    public HttpPayload(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The body as UTF-8 text; an empty string when there is no body.
     */
    public String getBodyAsString() {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }
}
