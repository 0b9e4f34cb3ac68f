package com.ca.codesv.sdk.transaction;

/**
 * A source of transactions that can virtualize those matching a rule.
 */
public interface Repository {
    boolean checkVirtualServiceName(String virtualServiceName);

    void invokeTransactions(TransactionRule rule);

    void invokeDefaultInitTransaction(String className, String method, String url);
}
