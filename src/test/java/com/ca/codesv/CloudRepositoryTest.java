/*
 * Checks upload of virtual transactions to the cloud transaction repository and their later
 * replay. It runs against a CloudRepositoryStub, which @BeforeAll starts on loopback port 18190
 * and @AfterAll stops. The class annotation gives the repository address, key, secret and
 * workspace, and each TxnRepoStoreBuilder is built with the test instance; WrongSecret repeats
 * those settings with another secret. Transactions are defined through Http.transaction and
 * checked through Http.send, so all tests share one virtual HTTP server and whatever each test
 * registers on it.
 */
package com.ca.codesv;

import static com.ca.codesv.Http.send;
import static com.ca.codesv.Http.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cloudrepo.CloudRepositoryStub;

import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.TxnRepoStoreBuilder;
import com.ca.codesv.protocols.transaction.UseTransactionRule;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.transaction.Transaction;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@TransactionCloudRepository(uri = "http://localhost:18190", apiKey = "demo-key", apiSecret = "demo-secret", workspaces = {"demo"})
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CloudRepositoryTest {
    private static final String PROFILE = "http://localhost:18110/profile";
    private static CloudRepositoryStub repository;

    // Only this annotation matters: a store built with an instance of this class sends a secret
    // the repository should reject.
    @TransactionCloudRepository(uri = "http://localhost:18190", apiKey = "demo-key", apiSecret = "wrong", workspaces = {"demo"})
    static class WrongSecret {
    }

    @BeforeAll
    static void startRepository() throws Exception {
        // DEFAULT_DATA is a relative path, so it resolves against the working directory and the
        // tests must run from the project root.
        repository = new CloudRepositoryStub(CloudRepositoryStub.DEFAULT_DATA).start(18190);
    }

    @AfterAll
    static void stopRepository() {
        repository.stop();
    }

    @Test
    void uploadedTransactionIsUsedByNameAndByService() throws Exception {
        // Upload goes to the users service of workspace demo, so the transaction defined next is
        // uploaded there.
        new TxnRepoStoreBuilder().uploadDslToTransactionRepository("demo", "users").build(this);
        transaction("GET", PROFILE).respondWith(new HttpResponseMessageImpl().withHeader("X-City", "Zürich").withBody("uploaded"));

        // A newer local transaction answers until the uploaded one is used again.
        TxnRepoStore store = new TxnRepoStoreBuilder().build(this);
        transaction("GET", PROFILE).respondWith(new HttpResponseMessageImpl().withBody("local"));
        assertEquals("200 local", send("GET", PROFILE, null));
        // The name given is only the start of this method's name; the test expects the uploaded
        // transaction to answer again over the newer local one.
        store.useTransaction("uploadedTransactionIsUsed", "users");
        assertEquals("200 uploaded", send("GET", PROFILE, null));

        // Each check first registers a fresh local answer, so a 200 uploaded can come only from
        // the useTransaction call just before it.
        transaction("GET", PROFILE).respondWith(new HttpResponseMessageImpl().withBody("local"));
        // Upper case and no service: the test expects the lookup to ignore case and search every
        // service.
        store.useTransaction("UPLOADEDTRANSACTIONISUSED");
        assertEquals("200 uploaded", send("GET", PROFILE, null));
        transaction("GET", PROFILE).respondWith(new HttpResponseMessageImpl().withBody("local"));
        // The test expects no such transaction in orders, so the local answer stays.
        store.useTransaction("uploadedTransactionIsUsed", "orders");
        assertEquals("200 local", send("GET", PROFILE, null));
    }

    @Test
    void transactionsAreTakenByTagAndByConfiguredStore() throws Exception {
        // The annotation's repository settings built in code, with upload to the orders service
        // switched on.
        CloudRepositoryConfig config = new CloudRepositoryConfig.ConfigBuilder().withUri("http://localhost:18190")
                .withApiKey("demo-key").withApiSecret("demo-secret").withWorkspace("demo")
                .uploadDslToTransactionRepository("demo", "orders").build();
        // Asks for orders transactions tagged smoke; the test expects exactly one, recorded for
        // port 18099, so the replay below is sent there.
        List<Transaction> smoke = TxnRepoStore.getTransactions(config, new UseTransactionRule.RuleBuilder("orders").withTag("smoke").build());
        assertEquals(1, smoke.size());
        assertEquals("CloudRepoTransaction{GET http://localhost:18099 Response: 200 []...}", smoke.get(0).toString());
        TxnRepoStore.useTransactions(smoke);
        assertEquals("200 []", send("GET", "http://localhost:18099/orders", null));

        // A rule over two services that picks one transaction by name, used through a store
        // instance rather than the static calls.
        new TxnRepoStore(config, this).useTransactionWithRule(new UseTransactionRule.RuleBuilder("users", "orders").forTransaction("get order").build());
        assertEquals("200 {}", send("GET", "http://localhost:18099/orders/1", null));
        // The config's upload settings hold for transactions built after it.
        transaction("GET", "http://localhost:18110/configured").respondWith(new HttpResponseMessageImpl());
        // Finding it by the name GET /configured shows that the define call above uploaded it
        // under its method and path.
        assertEquals(1, TxnRepoStore.getTransactions(config, new UseTransactionRule.RuleBuilder("orders")
                .forTransaction("GET /configured").build()).size());
    }

    @Test
    void wrongTargetsCredentialsOrServerEndInTransactionException() {
        // Upload to service billing, then to workspace nowhere: the test expects each define call
        // to fail with TransactionException.
        new TxnRepoStoreBuilder().uploadDslToTransactionRepository("demo", "billing").build(this);
        assertThrows(TransactionException.class, () -> transaction("GET", PROFILE).respondWith(new HttpResponseMessageImpl()));
        new TxnRepoStoreBuilder().uploadDslToTransactionRepository("nowhere", "users").build(this);
        assertThrows(TransactionException.class, () -> transaction("GET", PROFILE).respondWith(new HttpResponseMessageImpl()));
        // -Dblazesv.upload turns upload on whatever the store says.
        new TxnRepoStoreBuilder().build(this);
        System.setProperty("blazesv.upload", "true");
        try {
            assertThrows(TransactionException.class, () -> transaction("GET", PROFILE).respondWith(new HttpResponseMessageImpl()));
        } finally {
            // Cleared in finally so the property cannot switch upload on for later tests in the
            // same JVM.
            System.clearProperty("blazesv.upload");
        }

        // Nothing in this test listens on 18191, so fetching with this config fails to connect.
        CloudRepositoryConfig stopped = new CloudRepositoryConfig.ConfigBuilder().withUri("http://localhost:18191")
                .withApiKey("demo-key").withApiSecret("demo-secret").withWorkspace("demo").build();
        assertThrows(TransactionException.class, () -> TxnRepoStore.getTransactions(stopped, new UseTransactionRule.RuleBuilder("orders").build()));
        // Refused attempts give their connections back to the pool of 50.
        assertThrows(TransactionException.class, () -> new TxnRepoStoreBuilder().setRepeatOnConnectionFailCount(50).build(new WrongSecret()));
    }
}
