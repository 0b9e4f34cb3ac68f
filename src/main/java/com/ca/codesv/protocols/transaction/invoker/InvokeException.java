package com.ca.codesv.protocols.transaction.invoker;

/**
 * No invoker could handle a DSL.
 */
public class InvokeException extends RuntimeException {
    public InvokeException(String message) {
        super(message);
    }
}
