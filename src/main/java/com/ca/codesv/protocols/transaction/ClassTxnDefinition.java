/*
 * Immutable record of one annotated repository method: the transaction name, its tags and the
 * reflective Method to run.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.List;

/**
 * A transaction defined by a TransactionDefinition method of a class repository.
 */
public class ClassTxnDefinition implements TxnDefinition {
	private final String txnName;
	private final List<String> tags;
	/**
	 * Reflective handle of the method; the test's repository methods show it need not be public.
	 */
	private final Method method;

	public ClassTxnDefinition(String txnName, List<String> tags, Method method) {
		this.txnName = txnName;
		this.tags = tags;
		this.method = method;
	}

	public String getTxnName() {
		return txnName;
	}

	public Method getMethod() {
		return method;
	}
}
