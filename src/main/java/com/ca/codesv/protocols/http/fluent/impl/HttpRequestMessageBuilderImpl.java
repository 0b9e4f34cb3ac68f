/*
 * Collects Hamcrest matchers for an HTTP request through chained calls and hands them to
 * HttpRequestMessageMatcher when the parent builder asks for the matcher. Conditions on method,
 * path, headers, queries, cookies, authorization and file contents go into one list. Body
 * conditions from matchesBody, matchesBodyPayload and absentBodyPayload go into a separate payload
 * list, and an optional request parser travels alongside. Every call appends, so matchers keep
 * call order behind the method and path matchers that the constructor adds.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestMessageBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.matchers.BasicAuthMatcher;
import com.ca.codesv.protocols.http.matchers.BodyAbsenceMatcher;
import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.protocols.http.matchers.FileLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpMatchers;
import com.ca.codesv.protocols.http.matchers.PlainTextLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.UrlParameterLoadingMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

public class HttpRequestMessageBuilderImpl extends AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> {

    /**
     * Request-level matchers; the first two entries are always the method and path matchers.
     */
    private final List<Matcher> matchers = new ArrayList<>();
    /**
     * Matchers applied to the body payload rather than to the whole request.
     */
    private final List<Matcher<HttpPayload>> payloadMatchers = new ArrayList<>();

    /**
     * Stays null until usingRequestParser is called; a later call replaces the earlier parser.
     */
    private Consumer<Request> parser = null;

    protected HttpRequestMessageBuilderImpl(ApiWrapper apiWrapper, String method, String path) {
        super(apiWrapper);
        matchers.add(HttpMatchers.method(Matchers.equalTo(method)));

        if (path != null && path.contains("*")) {
            matchers.add(HttpMatchers.path(Matchers.startsWith(path.substring(0, path.indexOf("*")))));
        } else if (path != null && Pattern.matches(".*\\{([a-zA-Z0-9_\\-]*)\\}.*", path)) {
            matchers.add(new UrlParameterLoadingMatcher(path));
        } else {
            // Any other path must be equal to the request path exactly.
            matchers.add(HttpMatchers.path(Matchers.equalTo(path)));
        }
    }


    @Override
    public AbstractHttpRequestMessageBuilder absentHeader(String name) {
        matchers.add(GenericMatchers.absentHeader(name));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentQuery(String name) {
        matchers.add(GenericMatchers.absentArgumentEntry(name));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentCookie(String name) {
        matchers.add(GenericMatchers.absentCookie(name));
        return this;
    }

    @Override
    protected RequestMessageMatcher buildMatcherInternal() {
        // Both matcher lists and the parser, which may be null, are handed over together.
        return new HttpRequestMessageMatcher(matchers, payloadMatchers, parser);
    }

    @Override
    public HttpRequestMessageBuilderImpl usingRequestParser(Consumer<Request> parser) {
        this.parser = parser;
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesMessage(Matcher<Request> requestMessage) {
        matchers.add(requestMessage);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeader(String name, Matcher<String> matcher) {
        matchers.add(GenericMatchers.hasMetaEntry(name, matcher));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesHeaderFromFile(String filePath, String headerName) {
        matchers.add(new FileLoadingMatcher(filePath, headerName));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeaderField(Matcher<String> matcher) {
        matchers.add(GenericMatchers.hasMeta(matcher));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher) {
        matchers.add(GenericMatchers.hasArgumentEntry(queryParameterName, queryParameterMatcher));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBodyPayload(Matcher<HttpPayload> bodyMatcher) {
        payloadMatchers.add(bodyMatcher);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBody(Matcher<String> bodyMatcher) {
        // A string matcher is wrapped in PlainTextLoadingMatcher so that it fits the payload list,
        // which holds HttpPayload matchers.
        payloadMatchers.add(new PlainTextLoadingMatcher(bodyMatcher));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentBodyPayload() {
        payloadMatchers.add(new BodyAbsenceMatcher());
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesBodyFromFile(String filePath) {
        // Unlike matchesBody, this file-based body matcher goes into the request list; the null
        // header name is what separates it from matchesHeaderFromFile.
        matchers.add(new FileLoadingMatcher(filePath, null));
        return this;
    }


    @Override
    public HttpRequestMessageBuilderImpl matchesCookie(String cookieName, Matcher<String> cookieValue) {
        // The cookie check runs on the Cookie header value through a CookieMatcher built from the
        // given name and value matcher.
        matchers.add(GenericMatchers.hasMetaEntry("Cookie", new CookieMatcher(cookieName, cookieValue)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher) {
        // Credentials are checked on the Authorization header through BasicAuthMatcher.
        matchers.add(GenericMatchers.hasMetaEntry("Authorization", new BasicAuthMatcher(usernameMatcher, passwordMatcher)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesPathParameter(String parameterName, Matcher<String> parameterMatcher) {
        // UrlParameterLoadingMatcher, added first, loads the value into the template map.
        matchers.add(GenericMatchers.hasTemplateEntry(parameterName, parameterMatcher));
        return this;
    }
}
