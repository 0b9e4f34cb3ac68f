package com.ca.codesv.sdk.transaction;

/**
 * The definition of one transaction found in a repository.
 */
public interface TxnDefinition {
}
