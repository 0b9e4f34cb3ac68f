/*
 * Builds an HTTP virtual transaction from a method and URL. The URL is split into a path, used for
 * request matching and naming, and the remaining base URL, used to open the connection. When the
 * parent builder finishes, buildTransaction binds the request matcher and response on the protocol
 * server, optionally over HTTPS. It then exports the transaction as Gson-serialized DSL, to a file
 * when the repository store enables it and to the BlazeSv bundler. The returned verification
 * builder keeps the server, method, path and matcher for later checks.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.protocols.http.fluent.HttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.bundler.BlazeSvBundler;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class HttpTransactionBuilderImpl extends AbstractHttpTransactionBuilder {

    private static final String PROTOCOL_NAME = "HTTP";

    private String method;
    private String path;
    private HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder;
    private ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer;
    private String url;
    /**
     * A Gson instance for each builder, registered with CodeSvTypeFactory and used by both
     * exports, so the file and the upload carry the same JSON.
     */
    private Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CodeSvTypeFactory()).create();
    private BlazeSvBundler bundler = new BlazeSvBundler();


    public HttpTransactionBuilderImpl(ApiWrapperImpl apiWrapper, ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer, String method, String url) {
        // The request builder gets only the path part of the URL, the same value that is stored in
        // path below.
        super(apiWrapper, new HttpRequestMessageBuilderImpl(apiWrapper, method, HttpFluentUtils.createPath(url)));
        this.method = method;
        path = HttpFluentUtils.createPath(url);
        this.protocolServer = protocolServer;
        this.url = HttpFluentUtils.removePath(url);
    }

    public HttpTransactionBuilderImpl(ApiWrapperImpl apiWrapper, ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer, String method, String url, HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder) {
        super(apiWrapper, new HttpRequestMessageBuilderImpl(apiWrapper, method, HttpFluentUtils.createPath(url)));
        this.method = method;
        this.path = HttpFluentUtils.createPath(url);
        this.protocolServer = protocolServer;
        this.url = HttpFluentUtils.removePath(url);
        // A null configuration leaves the field unset, so the connection stays plain HTTP unless
        // usingHttps is called later.
        if (httpsConfigurationBuilder != null) {
            this.httpsConfigurationBuilder = httpsConfigurationBuilder;
        }
    }


    @Override
    protected HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        // The connection is made from the base URL without the path. HTTPS is applied only when a
        // configuration was given to the constructor or to usingHttps before this point.
        HttpConnection connection = HttpFluentUtils.createConnection(url);
        if (httpsConfigurationBuilder != null) {
            connection = connection.useHttps(httpsConfigurationBuilder);
        }

        final ConnectedServer<GenericResponseBuilder> server = protocolServer.withConnection(connection);
        VirtualTransactionBuilder<GenericResponseBuilder> builder = server.virtualizeRequestsMatching(requestMatcher);

        // A parser is attached only when the request builder was given one.
        if (requestMatcher.getRequestParser() != null) {
            builder = builder.usingRequestParser(requestMatcher.getRequestParser());
        }


        builder.withResponse(responseMessage);

        // Export runs after the response is registered. Both exports cast to
        // HttpRequestMessageMatcher and HttpResponseMessageImpl, so other implementations throw
        // ClassCastException here.
        exportDslIfNeeded(requestMatcher, responseMessage);
        exportToBlazeSvIfNeeded(requestMatcher, responseMessage);

        return new HttpTransactionVerificationBuilderImpl(server, method, path, requestMatcher, builder);
    }

    @Override
    public HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder configurationBuilder) {
        this.httpsConfigurationBuilder = configurationBuilder;
        return this;
    }

    private void exportDslIfNeeded(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        final TxnRepoStore txnRepoStore = TxnRepoStore.getInstance();
        // File export is skipped unless the store has it enabled; the file name is derived from
        // the DSL text itself.
        if (!txnRepoStore.isEnableExportToFile()) return;

        final CodeSvDsl codeSvDsl = new CodeSvDsl((HttpRequestMessageMatcher) requestMatcher, (HttpResponseMessageImpl) responseMessage, PROTOCOL_NAME, method, url);
        final String dsl = gson.toJson(codeSvDsl, CodeSvDsl.class);
        txnRepoStore.exportDsl(ExportUtils.createDslFileName(dsl), dsl);
    }

    private void exportToBlazeSvIfNeeded(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        // No enable flag is checked here before the DSL goes to the bundler; the upload name is
        // built from method, path and the response status.
        final CodeSvDsl codeSvDsl = new CodeSvDsl((HttpRequestMessageMatcher) requestMatcher, (HttpResponseMessageImpl) responseMessage, PROTOCOL_NAME, method, url);
        bundler.sendDsl(gson.toJson(codeSvDsl, CodeSvDsl.class), ExportUtils.getNameForUpload(method, path, ((HttpResponseMessageImpl) responseMessage).getStatus()));
    }
}
