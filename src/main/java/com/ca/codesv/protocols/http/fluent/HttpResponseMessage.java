package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.GenericResponseBuilder;

/**
 * The response of a virtual HTTP transaction.
 */
public interface HttpResponseMessage extends GenericResponseBuilder {
}
