package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matchers on the request line of an HTTP request: its method (the request's operation) and its
 * path (the request's "path" attribute, set by the virtual server).
 */
public final class HttpMatchers {
    public static final String PATH_ATTRIBUTE = "path";

    private HttpMatchers() {
    }

    public static Matcher<Request> method(Matcher<String> methodMatcher) {
        return new RequestLineMatcher(true, methodMatcher);
    }

    public static Matcher<Request> path(Matcher<String> pathMatcher) {
        return new RequestLineMatcher(false, pathMatcher);
    }

    /**
     * The request's path, or null when it has none.
     */
    public static String getPath(Request request) {
        List<String> paths = request.getAttributes().get(PATH_ATTRIBUTE);
        return paths.isEmpty() ? null : paths.get(0);
    }

    public static class RequestLineMatcher extends TypeSafeMatcher<Request> {
        private final boolean method;
        private final Matcher<String> matcher;

        public RequestLineMatcher(boolean method, Matcher<String> matcher) {
            this.method = method;
            this.matcher = matcher;
        }

        @Override
        protected boolean matchesSafely(Request request) {
            return matcher.matches(method ? request.getOperation() : getPath(request));
        }

        @Override
        public void describeTo(Description description) {
            description.appendText(method ? "method " : "path ").appendDescriptionOf(matcher);
        }
    }
}
