package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the cloud transaction repository, its credentials and the workspaces the test class uses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.REMOTE)
public @interface TransactionCloudRepository {
    String[] workspaces();

    String uri();

    String apiKey();

    String apiSecret();
}
