/*
 * Finds methods annotated with TransactionDefinition that match a rule's name and tags, and either
 * wraps them as transactions or passes them to the invoker to run. The static path walks every
 * class in a class repository config. The instance path scans only the class name given at
 * construction. Both paths go through findTransactionsByRule, which loads the class by name on
 * each call, so no match result is kept between calls.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassTxnRepository extends TxnRepository {

	private static final Logger logger = LoggerFactory.getLogger(ClassTxnRepository.class);
	private String className;

	public ClassTxnRepository(String name, String virtualServiceName) {
		super(virtualServiceName);
		className = name;
	}

	/**
	 * Builds one ClassRepoTransaction per matching method, in config class order and then in
	 * declared-method order; a class that cannot be loaded surfaces as the TransactionException
	 * thrown by the lookup.
	 */
	public static List<Transaction> getRepositoryTransactions(ClassRepositoryConfig config, TransactionRule rule) {
		List<Transaction> transactions = new ArrayList<>();
		try {
			for (Class clazz : config.getClasses()) {
				List<TxnDefinition> txnDefinitions = findTransactionsByRule(rule, clazz.getName());
				for (TxnDefinition txnDefinition : txnDefinitions) {
					transactions.add(new ClassRepoTransaction((ClassTxnDefinition)txnDefinition, clazz.getName()));
				}
			}
		} catch (JSONException e) {
			logger.error("Problem with parsing transactions from the class repository {}", e);
			throw new TransactionException("Problem with parsing transactions from the class repository", e);
		}
		return transactions;
	}

	private static List<TxnDefinition> findTransactionsByRule(TransactionRule rule, String className) {
		List<TxnDefinition> foundedTransactions = new ArrayList<>();
		try {
			Class<?> clazz = Class.forName(className);
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.isAnnotationPresent(TransactionDefinition.class)) {
					TransactionDefinition transactionDefinition = method.getAnnotation(TransactionDefinition.class);
					List<String> tags = Arrays.asList(transactionDefinition.tags());
					// A null rule name matches any name, and names are compared ignoring case.
					// Tags must include every rule tag, so an empty rule tag list matches any
					// annotated method. For example, annotation tags {"a","b"} match rule tags
					// {"a"} but not {"a","c"}.
					if ((rule.getTxnName() == null || transactionDefinition.name().equalsIgnoreCase(rule.getTxnName()))
							&& tags.containsAll(rule.getTags())) {
						logger.debug("Registering transaction {} from class {} and method {}", rule.getTxnName(), className, method.getName());
						foundedTransactions.add(new ClassTxnDefinition(transactionDefinition.name(), tags, method));
					}
				}
			}
		} catch (ClassNotFoundException e) {
			throw new TransactionException("Unable to register transaction " + rule.getTxnName() + " from class", e);
		}
		return foundedTransactions;
	}

	@Override
	public void invokeTransactions(TransactionRule rule) {
		// Rescans the class on every call and hands each matching definition to the shared
		// invoker, together with this repository's class name.
		for (TxnDefinition definition : findTransactionsByRule(rule, className)) {
			InvokerFactory.getInstance().invoke((ClassTxnDefinition)definition, className);
		}
	}

	@Override
	public void invokeDefaultInitTransaction(String className, String method, String url) {
		// Class repositories have no default init transaction, so any call throws.
		throw new UnsupportedOperationException();	
	}
}
