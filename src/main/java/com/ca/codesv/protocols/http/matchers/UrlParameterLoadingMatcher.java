/*
 * Builds a regular expression from the path template on every call, matches the request's path
 * against it in full, and on success writes each captured segment into the request's template map.
 * Matching thus changes the request, but only when the whole path matches; a name used twice keeps
 * the later value.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a path against a template such as /users/{id}, where each {name} stands for one path
 * segment, and loads each segment's value into the request's template map under its name.
 */
public class UrlParameterLoadingMatcher extends TypeSafeMatcher<Request> {
    /**
     * Names may hold letters, digits, '_' and '-', or be empty; braces around other characters
     * stay literal text.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([a-zA-Z0-9_\\-]*)\\}");

    private final String pathTemplate;

    public UrlParameterLoadingMatcher(String pathTemplate) {
        this.pathTemplate = pathTemplate;
    }

    @Override
    protected boolean matchesSafely(Request request) {
        // A request with no path attribute cannot match.
        String path = HttpMatchers.getPath(request);
        if (path == null) {
            return false;
        }
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher parameter = PARAMETER.matcher(pathTemplate);
        int end = 0;
        // Literal text between parameters is quoted, so '.' or '?' match only themselves, and each
        // parameter becomes a group that takes no '/'; "/users/{id}" becomes \Q/users/\E([^/]+)
        // followed by an empty quote.
        while (parameter.find()) {
            regex.append(Pattern.quote(pathTemplate.substring(end, parameter.start()))).append("([^/]+)");
            names.add(parameter.group(1));
            end = parameter.end();
        }
        regex.append(Pattern.quote(pathTemplate.substring(end)));

        Matcher values = Pattern.compile(regex.toString()).matcher(path);
        // matches() needs the whole path, so "/users/7/x" fails against "/users/{id}".
        if (!values.matches()) {
            return false;
        }
        // Group i+1 belongs to names[i] because groups are added in template order;
        // "/users/7/orders/3" against "/users/{id}/orders/{no}" stores id=7 and no=3.
        for (int i = 0; i < names.size(); i++) {
            request.getTemplateMap().put(names.get(i), values.group(i + 1));
        }
        return true;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("path like ").appendValue(pathTemplate);
    }
}
