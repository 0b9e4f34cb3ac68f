/*
 * Compares the whole text of a file, read anew on every match, with either the request body or a
 * header. With no header name the body must be non-null and equal the file text as UTF-8; with a
 * name, headers are found regardless of case and any one equal value is enough. A failed read is
 * logged and counts as no match, so a missing file does not throw out of matching.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches when the content of a file equals a header's value, or the request body when no header
 * name is given. The file is read (as UTF-8) each time a request is matched.
 */
public class FileLoadingMatcher extends TypeSafeMatcher<Request> {
    private static final Logger logger = LoggerFactory.getLogger(FileLoadingMatcher.class);

    private final String filePath;
    /**
     * Null selects the body instead of a header.
     */
    private final String headerName;

    public FileLoadingMatcher(String filePath, String headerName) {
        this.filePath = filePath;
        this.headerName = headerName;
    }

    @Override
    protected boolean matchesSafely(Request request) {
        String content;
        try {
            // Read on each call, so edits to the file between requests take effect; equality is on
            // the whole text, so a trailing newline in the file must also be in the value.
            content = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Unable to read file {}", filePath, e);
            return false;
        }
        if (headerName == null) {
            // A null body never matches, not even an empty file.
            return request.getBody() != null && content.equals(new String(request.getBody(), StandardCharsets.UTF_8));
        }
        // Walks every meta entry instead of a keyed lookup, so the name matches regardless of case
        // and each repeated header value is tried.
        for (Map.Entry<String, String> header : request.getMeta().entries()) {
            if (header.getKey().equalsIgnoreCase(headerName) && content.equals(header.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText((headerName == null ? "body" : "header " + headerName) + " equal to file ").appendValue(filePath);
    }
}
