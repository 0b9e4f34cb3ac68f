package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

/**
 * Defines one virtual transaction. withResponse registers it on the server.
 */
public interface VirtualTransactionBuilder<R> {
    /**
     * The parser runs on a copy of each request before the request matcher sees it.
     */
    VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser);

    void withResponse(R response);
}
