package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a request without a body, or with an empty one.
 */
public class BodyAbsenceMatcher extends TypeSafeMatcher<HttpPayload> {

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        return payload.getBody() == null || payload.getBody().length == 0;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("no body");
    }
}
