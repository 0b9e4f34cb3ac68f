/*
 * Each implementation tells whether it handles a protocol, given either a DSL node or a protocol
 * name, and then virtualizes from a JSON node, from a parsed DSL with HTTPS settings, or from a
 * default HTTP method and url.
 */
package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Virtualizes the DSL of one protocol.
 */
public interface Invoker {
    boolean canHandleProtocol(JsonNode node);

    void invoke(String className, JsonNode node);

    boolean canHandleProtocol(String protocol);

    void invoke(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig);

    void invokeHttpDefault(String className, String method, String url);
}
