package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;

/**
 * Builds one virtual HTTP transaction: the request builder's matchers and a response.
 */
public interface HttpTransactionBuilder {
    HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder configurationBuilder);

    /**
     * Registers the transaction on the virtual server with this response.
     */
    HttpTransactionVerificationBuilder respondWith(HttpResponseMessage response);
}
