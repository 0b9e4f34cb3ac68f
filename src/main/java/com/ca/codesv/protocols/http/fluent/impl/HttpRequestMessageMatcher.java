/*
 * Combines request matchers and body matchers into one Hamcrest matcher over a Request, and
 * carries the optional parser the caller may run on the request before matching. matches checks
 * the request matchers first and stops at the first failure; only when all of them pass does it
 * wrap the body once in an HttpPayload and run every payload matcher on that same wrapper.
 * describeTo joins both lists into one text.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.List;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

/**
 * Matches a request when every request matcher matches it, in list order, and every payload
 * matcher matches its body. The parser is not part of the DSL.
 */
public class HttpRequestMessageMatcher extends BaseMatcher<Request> implements RequestMessageMatcher {
    /**
     * Raw Matcher type, so matchers of any element type can be kept and each is applied to the
     * Request itself; list order is the order of checking.
     */
    private final List<Matcher> matchers;
    /**
     * Run against the body wrapper, and only after every request matcher has passed.
     */
    private final List<Matcher<HttpPayload>> payloadMatchers;
    /**
     * Marked transient, so Java serialization of this matcher leaves the parser out.
     */
    private final transient Consumer<Request> requestParser;

    /**
     * The lists are stored as given, not copied, so later changes the caller makes to them change
     * what this matcher checks.
     */
    public HttpRequestMessageMatcher(List<Matcher> matchers, List<Matcher<HttpPayload>> payloadMatchers, Consumer<Request> requestParser) {
        this.matchers = matchers;
        this.payloadMatchers = payloadMatchers;
        this.requestParser = requestParser;
    }

    @Override
    public Consumer<Request> getRequestParser() {
        return requestParser;
    }

    @Override
    public boolean matches(Object item) {
        Request request = (Request) item;
        // A failing request matcher returns false before the body is wrapped, so body matchers
        // never run for a request that already failed.
        for (Matcher matcher : matchers) {
            if (!matcher.matches(request)) {
                return false;
            }
        }
        // One wrapper per call, shared by all body matchers; with an empty payload list the loop
        // is skipped and the result rests on the request matchers alone.
        HttpPayload payload = new HttpPayload(request.getBody());
        for (Matcher<HttpPayload> payloadMatcher : payloadMatchers) {
            if (!payloadMatcher.matches(payload)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void describeTo(Description description) {
        // appendList writes its prefix even for an empty list, e.g. "request with method "GET" and
        // body " when there are no body matchers.
        description.appendList("request with ", ", ", "", matchers).appendList(" and body ", ", ", "", payloadMatchers);
    }
}
