package com.ca.codesv;

import static com.ca.codesv.Http.send;
import static com.ca.codesv.Http.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;

import org.junit.jupiter.api.Test;

class HttpTransactionTest {
    private static final String SERVER = "http://localhost:18101";

    @Test
    void answersMatchingRequestsByExactPrefixAndTemplatePath() throws Exception {
        transaction("GET", SERVER + "/users").respondWith(new HttpResponseMessageImpl()
                .withHeader("Content-Type", "application/json").withBody("[\"ann\"]"));
        transaction("POST", SERVER + "/files/*").respondWith(new HttpResponseMessageImpl().withStatus(201).withBody("stored"));
        // {id} stands for one segment, so 7/8 does not match.
        transaction("GET", SERVER + "/users/{id}/orders").respondWith(new HttpResponseMessageImpl().withBody("orders"));

        assertEquals("200 [\"ann\"]", send("GET", SERVER + "/users", null));
        assertEquals("201 stored", send("POST", SERVER + "/files/a/b.txt", "data"));
        assertEquals("200 orders", send("GET", SERVER + "/users/7/orders", null));

        assertEquals("404 ", send("GET", SERVER + "/users/7", null));
        assertEquals("404 ", send("GET", SERVER + "/users/7/8/orders", null));
        // An exact path does not take longer paths.
        assertEquals("404 ", send("GET", SERVER + "/users/extra", null));
        assertEquals("404 ", send("DELETE", SERVER + "/users", null));
        // Fails on the method alone, as the files transaction is POST.
        assertEquals("404 ", send("GET", SERVER + "/files/a", null));
    }

    @Test
    void answersTransactionsOfAnotherHostOnThisMachine() throws Exception {
        // The test expects this port to be served on this machine whatever host the URL names.
        transaction("GET", "http://api.example.test:18111/remote").respondWith(new HttpResponseMessageImpl().withBody("remote"));

        assertEquals("200 remote", send("GET", "http://localhost:18111/remote", null));
    }
}
