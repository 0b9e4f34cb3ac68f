package com.ca.codesv.protocols.http;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Where the virtual server listens for a transaction: the port that its URL names, on this
 * machine's loopback, and, for HTTPS, the keystore.
 */
public class HttpConnection {
    private final int port;
    private final HttpsConfigurationBuilder httpsConfiguration;

    public HttpConnection(int port) {
        this(port, null);
    }

    private HttpConnection(int port, HttpsConfigurationBuilder httpsConfiguration) {
        this.port = port;
        this.httpsConfiguration = httpsConfiguration;
    }

    /**
     * The same connection served over TLS with the given keystore.
     */
    public HttpConnection useHttps(HttpsConfigurationBuilder httpsConfiguration) {
        return new HttpConnection(port, httpsConfiguration);
    }

    public int getPort() {
        return port;
    }

    /**
     * Null for plain HTTP.
     */
    public HttpsConfigurationBuilder getHttpsConfiguration() {
        return httpsConfiguration;
    }

    /**
     * The keystore (a file of any type the JDK reads, such as PKCS12 or JKS) and its password that
     * the virtual server's certificate and key come from.
     */
    public static class HttpsConfigurationBuilder {
        private final String keystorePath;
        private final String keystorePassword;

        public HttpsConfigurationBuilder(String keystorePath, String keystorePassword) {
            this.keystorePath = keystorePath;
            this.keystorePassword = keystorePassword;
        }

        public SSLContext createSslContext() {
            try {
                char[] password = keystorePassword.toCharArray();
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(KeyStore.getInstance(new File(keystorePath), password), password);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers.getKeyManagers(), null, null);
                return sslContext;
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalArgumentException("Unable to load keystore " + keystorePath, e);
            }
        }
    }
}
