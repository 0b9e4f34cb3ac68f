/*
 * Tests that transactions exported as DSL files can be read back and replayed, and the JSON paths
 * into InvokerFactory. The first test turns export on and defines three transactions with many
 * request matchers on port 18105. It replays each written file on port 18106 by swapping the
 * address in its text, then sends requests that meet or break one matcher at a time. The second
 * test checks when files are written and how they are named; the third feeds InvokerFactory JSON
 * trees, a default transaction and generated source.
 */
package com.ca.codesv;

import static com.ca.codesv.Http.send;
import static com.ca.codesv.Http.transaction;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.startsWith;
import static org.hamcrest.xml.HasXPath.hasXPath;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpTransactionBuilderImpl;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.ca.codesv.protocols.transaction.TxnRepoStoreBuilder;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.protocols.transaction.invoker.InvokeException;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DslTest {
    private static final String ORIGINAL = "http://localhost:18105";
    private static final String REPLAY = "http://localhost:18106";

    @Test
    void exportedDslReadBackAnswersAsTheOriginal(@TempDir Path dir) throws Exception {
        // Built before the transactions below, since a file is written as each one is defined.
        new TxnRepoStoreBuilder().exportDslAsFile(dir.toString()).build(this);
        Path note = Files.writeString(dir.resolve("note.txt"), "from file");

        HttpTransactionBuilderImpl json = transaction("POST", ORIGINAL + "/orders/{id}");
        // Every matcher in the chain must hold. The region pattern ignores case, so EU-west passes
        // and us-east fails later; matchesHeaderField needs only the header name X-Trace.
        json.getRequestBuilder().matchesHeader("X-Api-Key", equalTo("k1")).matchesHeaderField(equalTo("X-Trace"))
                .absentHeader("X-Debug").matchesHeader("X-Region", matchesPattern(Pattern.compile("eu-\\w+", Pattern.CASE_INSENSITIVE)))
                .matchesQuery("q", anyOf(equalTo("a"), equalTo("b"))).absentQuery("page")
                .matchesCookie("session", startsWith("s-")).absentCookie("tracking")
                .matchesBasicAuthorization(equalTo("ann"), equalTo("pw")).matchesPathParameter("id", equalTo("7"))
                .matchesBody(allOf(startsWith("{"), containsString("ann")))
                .matchesBodyPayload(new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath("$.user.name", equalTo("ann"))));
        json.respondWith(new HttpResponseMessageImpl().withStatus(201).withHeader("X-Order", "7").withBody("created"));
        HttpTransactionBuilderImpl xml = transaction("PUT", ORIGINAL + "/xml/*");
        // Both XPath matchers must hold, so a body without a note element is refused.
        xml.getRequestBuilder().matchesBodyPayload(new XmlLoadingMatcher(hasXPath("/order/item", equalTo("book"))))
                .matchesBodyPayload(new XmlLoadingMatcher(hasXPath("/order/note")));
        xml.respondWith(new HttpResponseMessageImpl().withBody("xml"));
        HttpTransactionBuilderImpl empty = transaction("GET", ORIGINAL + "/empty");
        empty.getRequestBuilder().absentBodyPayload().matchesHeaderFromFile(note.toString(), "X-Note");
        empty.respondWith(new HttpResponseMessageImpl().withBody("empty"));

        File[] stubs = dir.resolve(ExportUtils.STUB_FOLDER_NAME).toFile().listFiles();
        assertEquals(3, stubs.length);
        for (File stub : stubs) {
            // Each file name starts with the name of the method that defined the transaction and a
            // dash.
            assertEquals(true, stub.getName().startsWith("exportedDslReadBackAnswersAsTheOriginal - "));
            // replace swaps every occurrence, so the replayed copies listen on 18106, apart from
            // the originals on 18105.
            InvokerFactory.getInstance().invoke(Files.readString(stub.toPath()).replace(ORIGINAL, REPLAY));
        }

        String auth = "Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes());
        String[] headers = {"X-Api-Key", "k1", "X-Trace", "1", "Cookie", "session=s-1", "Authorization", auth, "X-Region", "EU-west"};
        String body = "{\"user\":{\"name\":\"ann\"}}";
        // Meets every matcher: id 7 from the path, q=b for anyOf, no page, and all header, cookie
        // and body checks.
        assertEquals("201 created", send("POST", REPLAY + "/orders/7?q=b", body, headers));
        // Each request below breaks one matcher: id 8, q=c, an extra page query, or name bob in
        // the body.
        assertEquals("404 ", send("POST", REPLAY + "/orders/8?q=b", body, headers));
        assertEquals("404 ", send("POST", REPLAY + "/orders/7?q=c", body, headers));
        assertEquals("404 ", send("POST", REPLAY + "/orders/7?q=b&page=1", body, headers));
        assertEquals("404 ", send("POST", REPLAY + "/orders/7?q=b", body.replace("ann", "bob"), headers));
        // Leaves out Authorization and X-Region.
        assertEquals("404 ", send("POST", REPLAY + "/orders/7?q=b", body, "X-Api-Key", "k1", "X-Trace", "1", "Cookie", "session=s-1"));
        headers[9] = "us-east";
        assertEquals("404 ", send("POST", REPLAY + "/orders/7?q=b", body, headers));
        assertEquals("200 xml", send("PUT", REPLAY + "/xml/1", "<order><item>book</item><note/></order>"));
        assertEquals("404 ", send("PUT", REPLAY + "/xml/1", "<order><item>book</item></order>"));
        assertEquals("200 empty", send("GET", REPLAY + "/empty", null, "X-Note", "from file"));
        assertEquals("404 ", send("GET", REPLAY + "/empty", null, "X-Note", "other"));
    }

    @Test
    void exportWritesOneFilePerDslOnlyWhenEnabled(@TempDir Path dir) throws Exception {
        File stubs = dir.resolve(ExportUtils.STUB_FOLDER_NAME).toFile();
        // Built without exportDslAsFile, so defining writes no folder at all.
        new TxnRepoStoreBuilder().build(this);
        defineHello();
        assertEquals(false, stubs.exists());

        new TxnRepoStoreBuilder().exportDslAsFile(dir.toString()).build(this);
        defineHello();
        String first = stubs.list()[0];
        // Named after defineHello, the helper that defined the transaction, not after the test
        // method.
        assertEquals(true, first.startsWith("defineHello - "));
        defineHelloAgain();
        assertEquals(1, stubs.list().length);
        // The same transaction from defineHelloAgain leaves one file whose name differs only in
        // the method name, so an identical transaction does not add a second file.
        assertEquals(first.replace("defineHello", "defineHelloAgain"), stubs.list()[0]);
    }

    @Test
    void invokerFactoryInvokesTreesDefaultsAndGeneratedClasses() throws Exception {
        InvokerFactory invokers = InvokerFactory.getInstance();
        ObjectMapper mapper = new ObjectMapper();
        // Empty matcher lists let this transaction answer any request on 18107; its body is given
        // as bytes, and the POST below expects it back as text.
        invokers.invoke(getClass().getName(), mapper.readTree("{\"protocol\":\"HTTP\",\"url\":\"http://localhost:18107\","
                + "\"requestMatcher\":{\"matchers\":[],\"payloadMatchers\":[]},\"response\":{\"status\":200,\"body\":[116]}}"));
        // The test expects GET /default to get this default's empty 200 answer, not the
        // catch-all's body.
        invokers.invokeDefault(getClass().getName(), "GET", "http://localhost:18107/default");
        assertEquals("200 t", send("POST", "http://localhost:18107/any", "x"));
        assertEquals("200 ", send("GET", "http://localhost:18107/default", null));
        assertThrows(InvokeException.class, () -> invokers.invoke("x", mapper.readTree("{\"protocol\":\"FTP\"}")));

        // The test shows that createClass wraps the given statement in a public method virtualized
        // of a class with a no-argument constructor.
        Class<?> generated = invokers.createClass("com.ca.codesv.GeneratedTransaction",
                new StringBuffer("System.setProperty(\"generated.call\", \"done\")"));
        generated.getMethod("virtualized").invoke(generated.getDeclaredConstructor().newInstance());
        assertEquals("done", System.getProperty("generated.call"));
        // Turns the tree into fluent call text: a key with spaces becomes camel case, nested
        // objects become calls holding their members, the prefix goes before leaf calls, and
        // strings are quoted while numbers are not.
        assertEquals("a(b(api.cWithD(\"x\")).e(api.f(1))))", invokers.investigateNode(mapper.readTree("{\"a\":{\"b\":{\"c with d\":\"x\"},\"e\":{\"f\":1}}}"), 0, "api.").toString());
    }

    private void defineHello() {
        transaction("GET", ORIGINAL + "/hello").respondWith(new HttpResponseMessageImpl().withBody("hello"));
    }

    private void defineHelloAgain() {
        transaction("GET", ORIGINAL + "/hello").respondWith(new HttpResponseMessageImpl().withBody("hello"));
    }
}
