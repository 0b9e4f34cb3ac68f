package com.ca.codesv.sdk.transaction;

/**
 * A transaction taken from a repository, ready to be served by the virtual server.
 */
public interface Transaction {
    void virtualize();
}
