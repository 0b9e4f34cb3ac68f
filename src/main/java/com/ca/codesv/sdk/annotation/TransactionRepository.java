package com.ca.codesv.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation that names a transaction repository on a test class, and the kind of that
 * repository.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TransactionRepository {
    RepositoryType repositoryType();

    enum RepositoryType {
        CLASS, REMOTE
    }
}
