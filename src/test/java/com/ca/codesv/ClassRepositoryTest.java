/*
 * Exercises class repositories end to end: the annotation on the test class names two nested
 * repository classes, each annotated method registers one HTTP transaction on a local port, and
 * the tests pick transactions by name, service or tag, then send requests through Http.send and
 * compare "status body" strings. The first test expects names to match regardless of case, and a
 * service filter naming another service to leave the request unanswered with 404. The last test
 * expects a throwing repository method and an unloadable class name both to end in
 * TransactionException.
 */
package com.ca.codesv;

import static com.ca.codesv.Http.send;
import static com.ca.codesv.Http.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.transaction.ClassTxnRepository;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.transaction.TxnRepoStoreBuilder;
import com.ca.codesv.protocols.transaction.UseTransactionRule;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;
import com.ca.codesv.sdk.transaction.Transaction;

import java.util.List;

import org.junit.jupiter.api.Test;

@TransactionClassRepository(repoClasses = {ClassRepositoryTest.UserTransactions.class, ClassRepositoryTest.OrderTransactions.class})
class ClassRepositoryTest {
    // Every transaction and request uses this one address, so method and path alone tell them
    // apart.
    private static final String SERVER = "http://localhost:18109";

    // Gives each transaction here the service name "users"; OrderTransactions has no service name,
    // so a service filter never excludes it.
    @VirtualServiceRepository(virtualServiceName = "users")
    public static class UserTransactions {
        @TransactionDefinition(name = "get user", tags = {"smoke"})
        void getUser() {
            transaction("GET", SERVER + "/users/1").respondWith(new HttpResponseMessageImpl().withBody("ann"));
        }

        @TransactionDefinition(name = "delete user")
        void deleteUser() {
            transaction("DELETE", SERVER + "/users/1").respondWith(new HttpResponseMessageImpl().withStatus(204));
        }
    }

    public static class OrderTransactions {
        @TransactionDefinition(name = "list orders", tags = {"smoke", "orders"})
        void listOrders() {
            transaction("GET", SERVER + "/orders").respondWith(new HttpResponseMessageImpl().withBody("[]"));
        }

        @TransactionDefinition(name = "failing")
        void failing() {
            // Throws on purpose, so the last test can check how a failing definition is reported.
            throw new IllegalStateException("broken repository method");
        }
    }

    @Test
    void usesTransactionsByNameAndService() throws Exception {
        TxnRepoStore store = new TxnRepoStoreBuilder().build(this);
        store.useTransaction("GET USER");
        assertEquals("200 ann", send("GET", SERVER + "/users/1", null));

        // "orders" differs from the "users" service, so delete user is not applied and the server
        // answers 404 with an empty body.
        store.useTransaction("delete user", "orders");
        assertEquals("404 ", send("DELETE", SERVER + "/users/1", null));
        store.useTransaction("delete user", "users");
        assertEquals("204 ", send("DELETE", SERVER + "/users/1", null));
    }

    @Test
    void getTransactionsByTag() throws Exception {
        List<Transaction> transactions = TxnRepoStore.getTransactions(
                new ClassRepositoryConfig(UserTransactions.class, OrderTransactions.class),
                new UseTransactionRule.RuleBuilder("any").withTag("smoke").build());
        // Two of the four definitions carry the "smoke" tag: get user and list orders.
        assertEquals(2, transactions.size());

        TxnRepoStore.useTransactions(transactions);
        assertEquals("200 ann", send("GET", SERVER + "/users/1", null));
        assertEquals("200 []", send("GET", SERVER + "/orders", null));
    }

    @Test
    void failingMethodOrMissingClassEndsInTransactionException() {
        TxnRepoStore store = new TxnRepoStoreBuilder().build(this);
        assertThrows(TransactionException.class, () -> store.useTransaction("failing"));

        // Adds a repository whose class cannot be found; useTransaction is then expected to fail
        // even for a name defined in the other repositories.
        store.getWorkspaces().add(new ClassTxnRepository("com.ca.codesv.NoSuchRepository", null));
        assertThrows(TransactionException.class, () -> store.useTransaction("get user"));
    }
}
