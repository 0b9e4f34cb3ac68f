package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the classes whose TransactionDefinition methods the test class may use.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.CLASS)
public @interface TransactionClassRepository {
    Class<?>[] repoClasses();
}
