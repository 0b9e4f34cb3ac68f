/*
 * Checks that transactions are served over TLS. The JDK keytool makes a self-signed key in a
 * temporary PKCS12 store; the server side reads it through HttpsConfigurationBuilder and the
 * client trusts only it. HTTPS is set through the builder's usingHttps, through its constructor
 * and through invokeWithHttps, each on its own port.
 */
package com.ca.codesv;

import static com.ca.codesv.Http.send;
import static com.ca.codesv.Http.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpProtocolServer;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpTransactionBuilderImpl;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsTest {

    @Test
    void servesTransactionsOverTls(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("server.p12").toString();
        // Keytool comes from the running JDK; the SAN entry for localhost lets
        // HttpsURLConnection's host name check pass, and the key is valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").start();
        // A nonzero exit means no keystore was written.
        assertEquals(0, keytool.waitFor());
        HttpConnection.HttpsConfigurationBuilder https = new HttpConnection.HttpsConfigurationBuilder(keystore, "changeit");

        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(new File(keystore), "changeit".toCharArray()));
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        // The default factory is process-wide, so every later HttpsURLConnection in this JVM
        // trusts only this key.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        transaction("GET", "https://localhost:18103/secure").usingHttps(https)
                .respondWith(new HttpResponseMessageImpl().withBody("secret"));
        new HttpTransactionBuilderImpl(new ApiWrapperImpl(), HttpProtocolServer.getInstance(), "GET", "https://localhost:18104/secure", https)
                .respondWith(new HttpResponseMessageImpl().withBody("also secret"));

        assertEquals("200 secret", send("GET", "https://localhost:18103/secure", null));
        assertEquals("200 also secret", send("GET", "https://localhost:18104/secure", null));

        // Empty matchers answer any path on 18108, and a 204 has no body, hence 204 followed by a
        // space.
        InvokerFactory.getInstance().invokeWithHttps("{\"protocol\":\"HTTP\",\"url\":\"https://localhost:18108\","
                + "\"requestMatcher\":{\"matchers\":[],\"payloadMatchers\":[]},\"response\":{\"status\":204}}", https);
        assertEquals("204 ", send("GET", "https://localhost:18108/any", null));
    }
}
