/*
 * Hands the body as text, not as parsed JSON, to another matcher, which does any parsing itself.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches the body, as JSON text, with a JSON matcher such as JsonPathMatchers.hasJsonPath.
 */
public class JsonLoadingMatcher extends TypeSafeMatcher<HttpPayload> {
    /**
     * Wildcard type, so any matcher is accepted; it always receives the body String.
     */
    private final Matcher<?> chainedMatcher;

    public JsonLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    public Matcher<?> getChainedMatcher() {
        return chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        // No parsing or check happens here, so the result is whatever the chained matcher gives
        // for this text.
        return chainedMatcher.matches(payload.getBodyAsString());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("JSON body ").appendDescriptionOf(chainedMatcher);
    }
}
