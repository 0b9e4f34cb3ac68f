/*
 * Binds a definition to the name of its repository class and, on virtualize, passes both to the
 * shared InvokerFactory instance, which does the work.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;

/**
 * A transaction of a class repository, virtualized by running its method.
 */
public class ClassRepoTransaction implements Transaction {
	private final ClassTxnDefinition definition;
	private final String className;

	public ClassRepoTransaction(ClassTxnDefinition definition, String className) {
		this.definition = definition;
		this.className = className;
	}

	@Override
	public void virtualize() {
		// Nothing is caught here, so any exception from the invoker reaches the caller of
		// virtualize.
		InvokerFactory.getInstance().invoke(definition, className);
	}
}
