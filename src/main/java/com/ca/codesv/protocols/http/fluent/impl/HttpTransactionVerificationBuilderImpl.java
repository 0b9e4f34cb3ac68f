/*
 * Immutable holder: the constructor stores its five arguments in final fields, and this class
 * offers no getters or other methods over them.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;

/**
 * A transaction built by HttpTransactionBuilderImpl: the server, method, path, request matcher
 * and transaction builder it was registered with.
 */
public class HttpTransactionVerificationBuilderImpl implements HttpTransactionVerificationBuilder {
    /**
     * The server the transaction was registered on, typed by the response builder it serves.
     */
    private final ConnectedServer<GenericResponseBuilder> server;
    private final String method;
    private final String path;
    /**
     * Combined request and body checks of the transaction.
     */
    private final RequestMessageMatcher requestMatcher;
    private final VirtualTransactionBuilder<GenericResponseBuilder> builder;

    /**
     * Stores references only; no argument is checked for null.
     */
    public HttpTransactionVerificationBuilderImpl(ConnectedServer<GenericResponseBuilder> server, String method, String path,
                                                  RequestMessageMatcher requestMatcher, VirtualTransactionBuilder<GenericResponseBuilder> builder) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.requestMatcher = requestMatcher;
        this.builder = builder;
    }
}
