/*
 * Adapts a String matcher to HttpPayload by passing it the body text; describeTo puts "body "
 * before the inner description.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches the body, read as text.
 */
public class PlainTextLoadingMatcher extends TypeSafeMatcher<HttpPayload> {
    private final Matcher<String> textMatcher;

    public PlainTextLoadingMatcher(Matcher<String> textMatcher) {
        this.textMatcher = textMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        // The text goes to the matcher as is, with no trimming or change of case.
        return textMatcher.matches(payload.getBodyAsString());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("body ").appendDescriptionOf(textMatcher);
    }
}
