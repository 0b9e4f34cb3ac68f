package com.ca.codesv.sdk.function;

/**
 * Takes one value and returns nothing, e.g. a request parser that prepares a request before it is
 * matched.
 */
public interface Consumer<T> {
    void accept(T t);
}
