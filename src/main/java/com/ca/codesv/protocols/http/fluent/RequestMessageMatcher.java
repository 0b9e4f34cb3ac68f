package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * The matcher of a whole request, with the parser that prepares a request before it is matched.
 */
public interface RequestMessageMatcher extends Matcher<Request> {
    /**
     * May be null when no parser was given.
     */
    Consumer<Request> getRequestParser();
}
