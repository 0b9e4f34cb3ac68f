package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Matches the body, parsed to a DOM document, with an XML matcher such as HasXPath.hasXPath. A
 * body that is not XML does not match.
 */
public class XmlLoadingMatcher extends TypeSafeMatcher<HttpPayload> {
    private final Matcher<?> chainedMatcher;

    public XmlLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    public Matcher<?> getChainedMatcher() {
        return chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        if (payload.getBody() == null) {
            return false;
        }
        Document document;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Reports parse errors by exception only, without printing them.
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(new ByteArrayInputStream(payload.getBody()));
        } catch (Exception e) {
            return false;
        }
        return chainedMatcher.matches(document);
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("XML body ").appendDescriptionOf(chainedMatcher);
    }
}
