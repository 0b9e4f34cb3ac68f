package com.ca.codesv.sdk;

/**
 * Settings of one kind of transaction repository. The type tells TxnRepoStore which repository
 * reads them: "CLOUD" or "CLASS".
 */
public interface RepositoryConfig {
    String getType();
}
