package com.ca.codesv.protocols.http.fluent;

/**
 * The API context that the fluent builders are created in.
 */
public interface ApiWrapper {
}
