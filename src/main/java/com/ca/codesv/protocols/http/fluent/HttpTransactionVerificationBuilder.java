/*
 * HttpInvoker accepts a virtual transaction either as a Jackson tree or as a parsed CodeSvDsl, and
 * registers it on the singleton HttpProtocolServer. The tree route turns the node into text and
 * reads it with a Gson set up with CodeSvTypeFactory, so matchers come back as the classes named
 * in the DSL. It then takes the same route as a parsed DSL, without HTTPS. invokeHttpDefault
 * instead goes through the fluent transaction builder with an empty response.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpProtocolServer;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpFluentUtils;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpTransactionBuilderImpl;
import com.ca.codesv.protocols.transaction.invoker.Invoker;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A virtual HTTP transaction registered on the virtual server.
 */
public interface HttpTransactionVerificationBuilder {

    /**
     * Virtualizes HTTP DSL on the shared virtual server. A DSL is registered as it is, without
     * being exported or uploaded again.
     */
    class HttpInvoker implements Invoker {
        private static final String PROTOCOL = "HTTP";

        private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();

        @Override
        public boolean canHandleProtocol(JsonNode node) {
            // The protocol is read from the node's "protocol" field and compared without regard to
            // case, so "http" is accepted; a node without that field is not handled.
            return canHandleProtocol(node.path("protocol").asText());
        }

        @Override
        public void invoke(String className, JsonNode node) {
            // The tree route passes no keystore, so a transaction registered this way is always
            // plain HTTP.
            invoke(gson.fromJson(node.toString(), CodeSvDsl.class), null);
        }

        @Override
        public boolean canHandleProtocol(String protocol) {
            return PROTOCOL.equalsIgnoreCase(protocol);
        }

        @Override
        public void invoke(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
            // The connection takes its port from the DSL url, which decides the port the virtual
            // server listens on.
            HttpConnection connection = HttpFluentUtils.createConnection(dsl.getUrl());
            if (httpsConfig != null) {
                // useHttps returns a new connection, so the result must be assigned back.
                connection = connection.useHttps(httpsConfig);
            }
            // Registration happens in withResponse, which starts the port's server if needed and
            // puts this transaction ahead of earlier ones for that port.
            HttpProtocolServer.getInstance().withConnection(connection)
                    .virtualizeRequestsMatching(dsl.getRequestMatcher())
                    .withResponse(dsl.getResponse());
        }

        /**
         * Virtualizes the method and url answering 200 with no body.
         */
        @Override
        public void invokeHttpDefault(String className, String method, String url) {
            new HttpTransactionBuilderImpl(new ApiWrapperImpl(), HttpProtocolServer.getInstance(), method, url)
                    .respondWith(new HttpResponseMessageImpl());
        }
    }
}
