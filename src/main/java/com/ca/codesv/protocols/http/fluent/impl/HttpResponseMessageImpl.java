/*
 * Fluent response builder: each with* call changes this instance and returns it, so calls chain,
 * and the getters give the same state to the virtual server. The body stays null until withBody is
 * called.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.StandardCharsets;

/**
 * A virtual HTTP response: status (200 unless set), headers and body.
 */
public class HttpResponseMessageImpl implements HttpResponseMessage {
    private int status = 200;
    /**
     * A list multimap keeps repeated header names, each value in insertion order.
     */
    private ListMultimap<String, String> headers = ArrayListMultimap.create();
    private byte[] body;

    public HttpResponseMessageImpl withStatus(int status) {
        this.status = status;
        return this;
    }

    public HttpResponseMessageImpl withHeader(String name, String value) {
        // Adds rather than replaces: two calls with the same name send both values.
        headers.put(name, value);
        return this;
    }

    /**
     * The body is sent as UTF-8.
     */
    public HttpResponseMessageImpl withBody(String body) {
        // A later call replaces the earlier body; a null argument throws NullPointerException
        // here.
        this.body = body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public ListMultimap<String, String> getHeaders() {
        // Returns the live multimap, so changes made through it show up in this response.
        return headers;
    }

    @Override
    public byte[] getBody() {
        // Returns the array itself, not a copy.
        return body;
    }
}
