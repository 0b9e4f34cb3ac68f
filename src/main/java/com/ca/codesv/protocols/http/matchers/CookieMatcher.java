/*
 * Scans a Cookie header value pair by pair and succeeds on the first pair whose name equals the
 * given one exactly and whose value fits the matcher.
 */
package com.ca.codesv.protocols.http.matchers;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a Cookie header value ("a=1; b=2") that holds the named cookie with a value that fits.
 */
public class CookieMatcher extends TypeSafeMatcher<String> {
    private final String name;
    private final Matcher<String> valueMatcher;

    public CookieMatcher(String name, Matcher<String> valueMatcher) {
        this.name = name;
        this.valueMatcher = valueMatcher;
    }

    @Override
    protected boolean matchesSafely(String header) {
        // Each pair is trimmed and split at its first '=', so "a=1; b=x=y" gives b the value
        // "x=y", and a pair without '=' gets the empty string as value.
        for (String cookie : header.split(";")) {
            String[] nameAndValue = cookie.trim().split("=", 2);
            // Names compare case-sensitively; a repeated name is tried again, so any one fitting
            // value is enough.
            if (nameAndValue[0].equals(name) && valueMatcher.matches(nameAndValue.length > 1 ? nameAndValue[1] : "")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("cookie " + name + " ").appendDescriptionOf(valueMatcher);
    }
}
