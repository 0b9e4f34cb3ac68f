package com.ca.codesv.protocols.transaction;

/**
 * A transaction could not be found, read, sent or virtualized.
 */
public class TransactionException extends RuntimeException {
	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
