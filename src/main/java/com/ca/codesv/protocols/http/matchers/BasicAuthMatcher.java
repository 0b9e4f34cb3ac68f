/*
 * Decodes HTTP Basic credentials from a header value and passes the two parts to the user and
 * password matchers. The scheme word is compared without regard to case, the rest is trimmed,
 * Base64-decoded and read as UTF-8, then split at the first colon; any step that fails gives false
 * rather than an exception.
 */
package com.ca.codesv.protocols.http.matchers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches an Authorization header value "Basic base64(user:password)" whose user and password
 * fit their matchers.
 */
public class BasicAuthMatcher extends TypeSafeMatcher<String> {
    /**
     * The trailing space belongs to the prefix, so "Basic" alone or "Basicabc" does not match.
     */
    private static final String BASIC = "Basic ";

    private final Matcher<String> usernameMatcher;
    private final Matcher<String> passwordMatcher;

    public BasicAuthMatcher(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher) {
        this.usernameMatcher = usernameMatcher;
        this.passwordMatcher = passwordMatcher;
    }

    @Override
    protected boolean matchesSafely(String header) {
        // regionMatches with ignoreCase true also accepts "basic " or "BASIC "; a header shorter
        // than the prefix fails here.
        if (!header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return false;
        }
        String credentials;
        // Invalid Base64 makes the decoder throw IllegalArgumentException, which the catch turns
        // into a non-match.
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Splits at the first colon only, so "ann:a:b" gives user "ann" and password "a:b"; with
        // no colon the match fails, and the password matcher is not called when the user fails.
        int colon = credentials.indexOf(':');
        return colon >= 0 && usernameMatcher.matches(credentials.substring(0, colon))
                && passwordMatcher.matches(credentials.substring(colon + 1));
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("basic authorization of user ").appendDescriptionOf(usernameMatcher)
                .appendText(" and password ").appendDescriptionOf(passwordMatcher);
    }
}
