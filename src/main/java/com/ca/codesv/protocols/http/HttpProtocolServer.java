/*
 * Transactions reach the server through withConnection, virtualizeRequestsMatching and
 * withResponse, and only withResponse changes shared state. It starts the port's server if needed
 * and puts the transaction at the head of that port's list. The port map is shared by every
 * builder and every server thread. listen is synchronized, so two transactions for a new port
 * create one server. The copy-on-write lists let answer iterate while transactions are added. For
 * each exchange, answer builds one Request (method, path attribute, decoded query arguments,
 * headers, body) and tests the transactions in list order.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.matchers.HttpMatchers;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.text.WordUtils;
import org.hamcrest.Matcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The virtual HTTP server. It stands in for the service that a transaction's URL names, whatever
 * its host: it listens on this machine's loopback address at each port that a transaction is
 * registered for (over TLS when the first connection for that port has an HTTPS configuration).
 * Each request is matched against a copy made for every transaction of its port, newest first,
 * after that transaction's parser ran on the copy; the first match answers, and no match answers
 * 404.
 */
public class HttpProtocolServer implements ProtocolServer<HttpConnection, GenericResponseBuilder> {
    private static final Logger logger = LoggerFactory.getLogger(HttpProtocolServer.class);

    /**
     * Created lazily under the class lock in getInstance; every builder shares this one instance
     * and its port map.
     */
    private static HttpProtocolServer instance;

    /**
     * A port appears here only after its server has started; each list holds that port's
     * transactions, newest first.
     */
    private final Map<Integer, List<VirtualTransaction>> transactions = new ConcurrentHashMap<>();

    public static synchronized HttpProtocolServer getInstance() {
        if (instance == null) {
            instance = new HttpProtocolServer();
        }
        return instance;
    }

    @Override
    public ConnectedServer<GenericResponseBuilder> withConnection(HttpConnection connection) {
        // Nothing is registered here: the lambda only pairs the connection with a matcher, and the
        // transaction stays unseen until withResponse.
        return requestMatcher -> new VirtualTransaction(connection, requestMatcher);
    }

    private synchronized List<VirtualTransaction> listen(HttpConnection connection) throws IOException {
        List<VirtualTransaction> portTransactions = transactions.get(connection.getPort());
        // One server per port: a later connection for the same port keeps the server as first
        // started, even with a different HTTPS setting.
        if (portTransactions != null) {
            return portTransactions;
        }
        // Binding to loopback means only this machine reaches the virtual service, whatever host
        // the transaction's URL names.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), connection.getPort());
        HttpServer server;
        if (connection.getHttpsConfiguration() != null) {
            // A backlog of 0 lets the JDK use its system default.
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(connection.getHttpsConfiguration().createSslContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        List<VirtualTransaction> newTransactions = new CopyOnWriteArrayList<>();
        // One root context handles every path; the handler holds this list object itself, so
        // transactions added to it later are seen by the next request.
        server.createContext("/", exchange -> answer(exchange, newTransactions));
        server.start();
        logger.info("Virtual server listening at {}", address);
        // Recorded only after start, so if create or start throws, nothing is stored and a later
        // withResponse tries the port again.
        transactions.put(connection.getPort(), newTransactions);
        return newTransactions;
    }

    private void answer(HttpExchange exchange, List<VirtualTransaction> portTransactions) throws IOException {
        Request request = new Request();
        request.setOperation(exchange.getRequestMethod());
        // getPath is the decoded path without the query, which the path matchers read from this
        // attribute.
        request.getAttributes().put(HttpMatchers.PATH_ATTRIBUTE, exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            // For example, a=1&b=x%20y&c gives a=1, b="x y" and c=""; the limit of 2 keeps later
            // '=' in the value, so t=a=b gives t="a=b".
            for (String parameter : query.split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                request.getArguments().put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        // The JDK server changes header names to "Content-type"; they are kept as "Content-Type".
        exchange.getRequestHeaders().forEach((name, values) -> request.getMeta().putAll(WordUtils.capitalizeFully(name, '-'), values));
        // The body stream can be read only once, so it is read fully here before any transaction
        // is tried.
        request.setBody(exchange.getRequestBody().readAllBytes());

        for (VirtualTransaction transaction : portTransactions) {
            Request copy = request.createCopy();
            // The parser is optional; when none was set, the matcher sees the copy as built above.
            if (transaction.requestParser != null) {
                transaction.requestParser.accept(copy);
            }
            if (transaction.requestMatcher.matches(copy)) {
                GenericResponseBuilder response = transaction.response;
                // Headers are added rather than set, so each value of a multi-valued header is
                // sent.
                response.getHeaders().entries().forEach(header -> exchange.getResponseHeaders().add(header.getKey(), header.getValue()));
                byte[] body = response.getBody();
                // -1 tells the JDK server there is no body; a positive length must be written
                // exactly, e.g. 20 bytes for {"greeting":"hello"}.
                exchange.sendResponseHeaders(response.getStatus(), body == null || body.length == 0 ? -1 : body.length);
                if (body != null && body.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                // Closing ends the exchange even when no body stream was opened.
                exchange.close();
                return;
            }
        }
        logger.info("No virtual transaction matches {} {}", request.getOperation(), exchange.getRequestURI());
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /**
     * An inner class, so withResponse can call the enclosing server's listen.
     */
    private class VirtualTransaction implements VirtualTransactionBuilder<GenericResponseBuilder> {
        private final HttpConnection connection;
        private final Matcher<Request> requestMatcher;
        /**
         * Stays null unless usingRequestParser was called.
         */
        private Consumer<Request> requestParser;
        private GenericResponseBuilder response;

        VirtualTransaction(HttpConnection connection, Matcher<Request> requestMatcher) {
            this.connection = connection;
            this.requestMatcher = requestMatcher;
        }

        @Override
        public VirtualTransactionBuilder<GenericResponseBuilder> usingRequestParser(Consumer<Request> requestParser) {
            this.requestParser = requestParser;
            return this;
        }

        @Override
        public void withResponse(GenericResponseBuilder response) {
            // The response is set before the transaction joins the list, so a request arriving
            // right after never finds a matched transaction without a response.
            this.response = response;
            try {
                // Index 0 makes the newest transaction win when several match the same request; if
                // listen throws, the transaction is not added.
                listen(connection).add(0, this);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to start the virtual server on port " + connection.getPort(), e);
            }
        }
    }
}
