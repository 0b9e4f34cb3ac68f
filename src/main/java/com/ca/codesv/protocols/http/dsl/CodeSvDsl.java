package com.ca.codesv.protocols.http.dsl;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;

/**
 * One virtual transaction as DSL: protocol, method, the server part of its url, the request
 * matcher and the response. Written and read by Gson with CodeSvTypeFactory.
 */
public class CodeSvDsl {
    private String protocol;
    private String method;
    private String url;
    private HttpRequestMessageMatcher requestMatcher;
    private HttpResponseMessageImpl response;

    public CodeSvDsl(HttpRequestMessageMatcher requestMatcher, HttpResponseMessageImpl response, String protocol, String method, String url) {
        this.requestMatcher = requestMatcher;
        this.response = response;
        this.protocol = protocol;
        this.method = method;
        this.url = url;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequestMessageMatcher getRequestMatcher() {
        return requestMatcher;
    }

    public HttpResponseMessageImpl getResponse() {
        return response;
    }
}
