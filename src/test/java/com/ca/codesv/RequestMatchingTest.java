/*
 * Checks one kind of request matcher per test against the virtual server on port 18102. Each
 * transaction answers 200 ok through answerOk, so every assertion shows only whether a request
 * matched. A request that matches no transaction gets 404 with an empty body. Each test sends one
 * request that meets the matcher and others that break it by one detail.
 */
package com.ca.codesv;

import static com.ca.codesv.Http.send;
import static com.ca.codesv.Http.transaction;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.startsWith;
import static org.hamcrest.xml.HasXPath.hasXPath;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpTransactionBuilderImpl;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.ca.codesv.sdk.Request;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.hamcrest.FeatureMatcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestMatchingTest {
    private static final String SERVER = "http://localhost:18102";

    private static void answerOk(HttpTransactionBuilderImpl transaction) {
        transaction.respondWith(new HttpResponseMessageImpl().withBody("ok"));
    }

    @Test
    void headers() throws Exception {
        HttpTransactionBuilderImpl header = transaction("GET", SERVER + "/header");
        // Header names match regardless of case: the lowercase x-api-key is accepted.
        header.getRequestBuilder().matchesHeader("X-Api-Key", equalTo("k1"));
        answerOk(header);
        HttpTransactionBuilderImpl headerName = transaction("GET", SERVER + "/header-name");
        // matchesHeaderField tests header names, so any value of X-Trace-Id is accepted.
        headerName.getRequestBuilder().matchesHeaderField(equalTo("X-Trace-Id"));
        answerOk(headerName);
        HttpTransactionBuilderImpl absent = transaction("GET", SERVER + "/no-header");
        // Absence is also checked regardless of case, as the x-debug request shows.
        absent.getRequestBuilder().absentHeader("X-Debug");
        answerOk(absent);

        assertEquals("200 ok", send("GET", SERVER + "/header", null, "x-api-key", "k1"));
        assertEquals("404 ", send("GET", SERVER + "/header", null, "X-Api-Key", "k2"));
        assertEquals("200 ok", send("GET", SERVER + "/header-name", null, "x-trace-id", "1"));
        assertEquals("404 ", send("GET", SERVER + "/header-name", null, "X-Span-Id", "1"));
        assertEquals("200 ok", send("GET", SERVER + "/no-header", null));
        assertEquals("404 ", send("GET", SERVER + "/no-header", null, "x-debug", "1"));
    }

    @Test
    void queryAndCookies() throws Exception {
        HttpTransactionBuilderImpl query = transaction("GET", SERVER + "/query");
        // The query value is decoded, so q=a+b matches a b; other parameters such as x are
        // ignored, but a page parameter fails the match.
        query.getRequestBuilder().matchesQuery("q", equalTo("a b")).absentQuery("page");
        answerOk(query);
        HttpTransactionBuilderImpl cookie = transaction("GET", SERVER + "/cookie");
        // Cookies are read from the Cookie header; others may be present, session must start with
        // s-, and tracking must be missing.
        cookie.getRequestBuilder().matchesCookie("session", startsWith("s-")).absentCookie("tracking");
        answerOk(cookie);

        assertEquals("200 ok", send("GET", SERVER + "/query?q=a+b&x=1", null));
        assertEquals("404 ", send("GET", SERVER + "/query?q=a+b&page=2", null));
        assertEquals("404 ", send("GET", SERVER + "/query?q=c", null));
        assertEquals("200 ok", send("GET", SERVER + "/cookie", null, "Cookie", "lang=en; session=s-1"));
        assertEquals("404 ", send("GET", SERVER + "/cookie", null, "Cookie", "session=s-1; tracking=on"));
        assertEquals("404 ", send("GET", SERVER + "/cookie", null, "Cookie", "lang=en; session=x"));
    }

    @Test
    void basicAuthorization() throws Exception {
        HttpTransactionBuilderImpl auth = transaction("GET", SERVER + "/auth");
        // The Basic header is decoded into user and password, each checked by its own matcher; no
        // Authorization header at all gives 404.
        auth.getRequestBuilder().matchesBasicAuthorization(equalTo("ann"), equalTo("secret"));
        answerOk(auth);

        assertEquals("200 ok", send("GET", SERVER + "/auth", null, "Authorization", basic("ann:secret")));
        assertEquals("404 ", send("GET", SERVER + "/auth", null, "Authorization", basic("ann:wrong")));
        assertEquals("404 ", send("GET", SERVER + "/auth", null));
    }

    @Test
    void wholeMessageAndRequestParser() throws Exception {
        HttpTransactionBuilderImpl message = transaction("PUT", SERVER + "/message");
        // A FeatureMatcher sees the whole Request; here it compares the number of body bytes with
        // 3.
        message.getRequestBuilder().matchesMessage(new FeatureMatcher<Request, Integer>(equalTo(3), "body length", "length") {
            @Override
            protected Integer featureValueOf(Request request) {
                return request.getBody().length;
            }
        });
        answerOk(message);
        // The parser runs on the request before the matchers see it.
        HttpTransactionBuilderImpl parsed = transaction("GET", SERVER + "/parsed");
        // No X-Parsed header is sent below, so the match shows that entries the parser puts in the
        // request's meta are read as headers.
        parsed.getRequestBuilder().usingRequestParser(request -> request.getMeta().put("X-Parsed", "yes"))
                .matchesHeader("X-Parsed", equalTo("yes"));
        answerOk(parsed);

        assertEquals("200 ok", send("PUT", SERVER + "/message", "abc"));
        // abcd has four bytes, so the length matcher fails.
        assertEquals("404 ", send("PUT", SERVER + "/message", "abcd"));
        assertEquals("200 ok", send("GET", SERVER + "/parsed", null));
    }

    @Test
    void bodies() throws Exception {
        HttpTransactionBuilderImpl text = transaction("POST", SERVER + "/text");
        // equalTo needs the body text to be exactly hello.
        text.getRequestBuilder().matchesBody(equalTo("hello"));
        answerOk(text);
        HttpTransactionBuilderImpl json = transaction("POST", SERVER + "/json");
        // The body is parsed as JSON, and $.user.name must equal ann.
        json.getRequestBuilder().matchesBodyPayload(new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath("$.user.name", equalTo("ann"))));
        answerOk(json);
        HttpTransactionBuilderImpl xml = transaction("POST", SERVER + "/xml");
        // The body is parsed as XML; the test expects a body that is not XML to give 404 rather
        // than an error.
        xml.getRequestBuilder().matchesBodyPayload(new XmlLoadingMatcher(hasXPath("/order/item", equalTo("book"))));
        answerOk(xml);
        HttpTransactionBuilderImpl empty = transaction("POST", SERVER + "/empty");
        // An empty body passes, so the empty string sent below counts as no payload, while x
        // fails.
        empty.getRequestBuilder().absentBodyPayload();
        answerOk(empty);

        assertEquals("200 ok", send("POST", SERVER + "/text", "hello"));
        assertEquals("404 ", send("POST", SERVER + "/text", "bye"));
        assertEquals("200 ok", send("POST", SERVER + "/json", "{\"user\":{\"name\":\"ann\"}}"));
        assertEquals("404 ", send("POST", SERVER + "/json", "{\"user\":{\"name\":\"bob\"}}"));
        assertEquals("200 ok", send("POST", SERVER + "/xml", "<order><item>book</item></order>"));
        assertEquals("404 ", send("POST", SERVER + "/xml", "<order><item>pen</item></order>"));
        assertEquals("404 ", send("POST", SERVER + "/xml", "not xml"));
        assertEquals("200 ok", send("POST", SERVER + "/empty", ""));
        assertEquals("404 ", send("POST", SERVER + "/empty", "x"));
    }

    @Test
    void bodyAndHeaderFromFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("expected.txt"), "from file");
        HttpTransactionBuilderImpl body = transaction("POST", SERVER + "/file-body");
        // The body must equal the file's contents, here from file.
        body.getRequestBuilder().matchesBodyFromFile(file.toString());
        answerOk(body);
        HttpTransactionBuilderImpl header = transaction("GET", SERVER + "/file-header");
        // The header value must equal the file's contents; the header name matches in any case.
        header.getRequestBuilder().matchesHeaderFromFile(file.toString(), "X-Note");
        answerOk(header);

        assertEquals("200 ok", send("POST", SERVER + "/file-body", "from file"));
        assertEquals("404 ", send("POST", SERVER + "/file-body", "other"));
        assertEquals("200 ok", send("GET", SERVER + "/file-header", null, "x-note", "from file"));
        assertEquals("404 ", send("GET", SERVER + "/file-header", null, "X-Note", "other"));
    }

    @Test
    void pathParameter() throws Exception {
        HttpTransactionBuilderImpl user = transaction("GET", SERVER + "/users/{id}/cart/{item}");
        // Parameter names come from the {id} and {item} segments of the path template, each with
        // its own matcher.
        user.getRequestBuilder().matchesPathParameter("id", startsWith("u")).matchesPathParameter("item", equalTo("7"));
        answerOk(user);

        assertEquals("200 ok", send("GET", SERVER + "/users/u42/cart/7", null));
        // 42 lacks the u prefix, and 8 is not 7, so each of these requests fails one parameter.
        assertEquals("404 ", send("GET", SERVER + "/users/42/cart/7", null));
        assertEquals("404 ", send("GET", SERVER + "/users/u42/cart/8", null));
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }
}
