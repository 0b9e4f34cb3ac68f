package com.ca.codesv.api.matchers;

import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.sdk.Request;
import com.google.common.collect.ListMultimap;

import java.util.Map;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeMatcher;
import org.hamcrest.core.IsAnything;

/**
 * Request matchers over the meta (headers), arguments (query) and template entries of a request.
 * Meta entry names compare without regard to case.
 */
public final class GenericMatchers {

    private GenericMatchers() {
    }

    public static Matcher<Request> hasMetaEntry(String name, Matcher<String> valueMatcher) {
        return new EntryMatcher(EntryMatcher.META, name, valueMatcher);
    }

    /**
     * Matches a request that has a meta entry whose name fits the matcher.
     */
    public static Matcher<Request> hasMeta(Matcher<String> nameMatcher) {
        return new EntryMatcher(EntryMatcher.META, null, nameMatcher);
    }

    public static Matcher<Request> absentHeader(String name) {
        return Matchers.not(hasMetaEntry(name, new IsAnything<String>()));
    }

    public static Matcher<Request> hasArgumentEntry(String name, Matcher<String> valueMatcher) {
        return new EntryMatcher(EntryMatcher.ARGUMENTS, name, valueMatcher);
    }

    public static Matcher<Request> absentArgumentEntry(String name) {
        return Matchers.not(hasArgumentEntry(name, new IsAnything<String>()));
    }

    public static Matcher<Request> absentCookie(String name) {
        return Matchers.not(hasMetaEntry("Cookie", new CookieMatcher(name, new IsAnything<String>())));
    }

    /**
     * Matches a template entry, such as a path parameter loaded by UrlParameterLoadingMatcher.
     */
    public static Matcher<Request> hasTemplateEntry(String name, Matcher<String> valueMatcher) {
        return new EntryMatcher(EntryMatcher.TEMPLATE, name, valueMatcher);
    }

    /**
     * Matches when one entry of the part has the name and a value that fits. Without a name the
     * matcher is applied to the entry names, as given and in lower case.
     */
    public static class EntryMatcher extends TypeSafeMatcher<Request> {
        static final String META = "meta";
        static final String ARGUMENTS = "arguments";
        static final String TEMPLATE = "template";

        private final String part;
        private final String name;
        private final Matcher<String> matcher;

        public EntryMatcher(String part, String name, Matcher<String> matcher) {
            this.part = part;
            this.name = name;
            this.matcher = matcher;
        }

        @Override
        protected boolean matchesSafely(Request request) {
            ListMultimap<String, String> entries = META.equals(part) ? request.getMeta()
                    : ARGUMENTS.equals(part) ? request.getArguments() : request.getTemplateMap();
            for (Map.Entry<String, String> entry : entries.entries()) {
                String key = entry.getKey();
                if (name == null) {
                    if (matcher.matches(key) || matcher.matches(key.toLowerCase())) {
                        return true;
                    }
                } else if ((META.equals(part) ? name.equalsIgnoreCase(key) : name.equals(key))
                        && matcher.matches(entry.getValue())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void describeTo(Description description) {
            description.appendText(part + " entry " + (name == null ? "named " : name + " ")).appendDescriptionOf(matcher);
        }
    }
}
