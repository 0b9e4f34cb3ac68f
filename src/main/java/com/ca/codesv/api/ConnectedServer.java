package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Matcher;

/**
 * A virtual server bound to one connection, on which transactions are defined.
 */
public interface ConnectedServer<R> {
    VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> requestMatcher);
}
