package com.ca.codesv.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Settings for class repositories: the classes whose TransactionDefinition methods define the
 * transactions.
 */
public class ClassRepositoryConfig implements RepositoryConfig {
    private static final String TYPE = "CLASS";

    private final List<Class<?>> classes;

    public ClassRepositoryConfig(Class<?>... classes) {
        this.classes = Arrays.asList(classes);
    }

    public List<Class<?>> getClasses() {
        return classes;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
