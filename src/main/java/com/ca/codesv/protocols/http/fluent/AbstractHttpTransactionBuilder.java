package com.ca.codesv.protocols.http.fluent;

/**
 * Joins a request builder and a response into a transaction. Matchers are added through
 * getRequestBuilder(); respondWith builds the request matcher and the transaction.
 */
public abstract class AbstractHttpTransactionBuilder implements HttpTransactionBuilder {

    protected final ApiWrapper apiWrapper;
    private final AbstractHttpRequestMessageBuilder requestBuilder;

    protected AbstractHttpTransactionBuilder(ApiWrapper apiWrapper, AbstractHttpRequestMessageBuilder requestBuilder) {
        this.apiWrapper = apiWrapper;
        this.requestBuilder = requestBuilder;
    }

    public AbstractHttpRequestMessageBuilder<?> getRequestBuilder() {
        return requestBuilder;
    }

    @Override
    public HttpTransactionVerificationBuilder respondWith(HttpResponseMessage response) {
        return buildTransaction(requestBuilder.buildMatcher(), response);
    }

    protected abstract HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage);
}
