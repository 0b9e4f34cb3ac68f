package com.ca.codesv.sdk.transaction;

import java.util.Set;

/**
 * Selects transactions of a repository by name, tags and virtual services.
 */
public interface TransactionRule {
    Set<String> getServiceNames();

    Set<String> getTags();

    String getTxnName();

    String getDslType();

    boolean hasServices();
}
