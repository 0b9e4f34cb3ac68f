package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * Collects what a request must hold to match. Each method adds one condition and returns the
 * builder; buildMatcher joins them into one request matcher.
 *
 * @param <T> the builder type the methods return
 */
public abstract class AbstractHttpRequestMessageBuilder<T extends AbstractHttpRequestMessageBuilder> {

    protected final ApiWrapper apiWrapper;

    protected AbstractHttpRequestMessageBuilder(ApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
    }

    public abstract T absentHeader(String name);

    public abstract T absentQuery(String name);

    public abstract T absentCookie(String name);

    public abstract T usingRequestParser(Consumer<Request> parser);

    public abstract T matchesMessage(Matcher<Request> requestMessage);

    public abstract T matchesHeader(String name, Matcher<String> matcher);

    public abstract T matchesHeaderFromFile(String filePath, String headerName);

    /**
     * Matches a request that has a header whose name fits the matcher.
     */
    public abstract T matchesHeaderField(Matcher<String> matcher);

    public abstract T matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher);

    public abstract T matchesBodyPayload(Matcher<HttpPayload> bodyMatcher);

    public abstract T matchesBody(Matcher<String> bodyMatcher);

    public abstract T absentBodyPayload();

    public abstract T matchesBodyFromFile(String filePath);

    public abstract T matchesCookie(String cookieName, Matcher<String> cookieValue);

    public abstract T matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher);

    /**
     * Matches the value of a {name} segment of the transaction's path template.
     */
    public abstract T matchesPathParameter(String parameterName, Matcher<String> parameterMatcher);

    protected abstract RequestMessageMatcher buildMatcherInternal();

    public RequestMessageMatcher buildMatcher() {
        return buildMatcherInternal();
    }
}
