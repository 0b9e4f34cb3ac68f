/*
 * Runs the whole round trip in one process: a repository server on port 18290, a virtual GET on
 * 18291 defined by greeting(), a plain HttpURLConnection call to it, a lookup of that transaction
 * by service and name, and a second call. The steps must run in this order. The upload builder is
 * set before greeting() builds the transaction, and the repository must be up before the upload
 * and the lookup. The URI, key and secret in the annotation and in the config must agree, since
 * both name the same repository.
 */
package example;

import static org.hamcrest.Matchers.equalTo;

import cloudrepo.CloudRepositoryStub;

import com.ca.codesv.protocols.http.HttpProtocolServer;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.http.fluent.impl.HttpTransactionBuilderImpl;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.TxnRepoStoreBuilder;
import com.ca.codesv.protocols.transaction.UseTransactionRule;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.transaction.Transaction;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Virtualizes a GET, calls it, uploads it to the cloud repository stand-in from stubs/ (started
 * here on port 18290), uses it back from there by name and calls it again.
 */
@TransactionCloudRepository(uri = "http://localhost:18290/", apiKey = "demo-key", apiSecret = "demo-secret", workspaces = {"demo"})
public class Example {
    // The virtual server listens on loopback at the port this URL names, 18291; the host part only
    // tells the client where to connect.
    private static final String GREETING_URL = "http://localhost:18291/greeting";

    public static void main(String[] args) throws IOException {
        // Started first, so the upload triggered by greeting() and the later lookup both have a
        // server on 18290.
        CloudRepositoryStub repository = new CloudRepositoryStub(CloudRepositoryStub.DEFAULT_DATA).start(18290);
        Example example = new Example();

        // Transactions built from now on are uploaded to workspace "demo", service "users".
        new TxnRepoStoreBuilder().uploadDslToTransactionRepository("demo", "users").build(example);
        // respondWith inside greeting() registers the transaction and starts the virtual server on
        // 18291, so call() can only get an answer after this line.
        example.greeting();
        System.out.println("Virtual service answered: " + call(GREETING_URL));

        CloudRepositoryConfig config = new CloudRepositoryConfig.ConfigBuilder().withUri("http://localhost:18290/")
                .withApiKey("demo-key").withApiSecret("demo-secret").withWorkspace("demo").build();
        // Asks for transaction "greeting" of service "users" in workspace "demo", the names it was
        // uploaded under.
        List<Transaction> found = TxnRepoStore.getTransactions(config,
                new UseTransactionRule.RuleBuilder("users").forTransaction("greeting").build());
        System.out.println("Found in the repository: " + found);
        TxnRepoStore.useTransactions(found);
        System.out.println("Transaction used back from the repository answered: " + call(GREETING_URL));

        // The repository server is stopped before exit so its port is released.
        repository.stop();
        // The virtual server's threads would keep the JVM alive.
        System.exit(0);
    }

    // The Accept matcher must be added to the request builder before respondWith, because
    // respondWith builds the matcher from what was added up to that point.
    private void greeting() {
        HttpTransactionBuilderImpl greeting = new HttpTransactionBuilderImpl(new ApiWrapperImpl(),
                HttpProtocolServer.getInstance(), "GET", GREETING_URL);
        greeting.getRequestBuilder().matchesHeader("Accept", equalTo("application/json"));
        greeting.respondWith(new HttpResponseMessageImpl().withHeader("Content-Type", "application/json")
                .withBody("{\"greeting\":\"hello\"}"));
    }

    private static String call(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sends the Accept header that the greeting matcher requires; without it the server
        // answers 404 and getInputStream throws an IOException.
        connection.setRequestProperty("Accept", "application/json");
        // Joins the status and the UTF-8 body, e.g. 200 {"greeting":"hello"} for the virtual
        // answer.
        return connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
