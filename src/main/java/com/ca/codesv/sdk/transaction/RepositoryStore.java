package com.ca.codesv.sdk.transaction;

/**
 * Holds the repositories of a test and applies transaction rules to them.
 */
public interface RepositoryStore {
    void applyUseTransactionRule(TransactionRule rule);
}
