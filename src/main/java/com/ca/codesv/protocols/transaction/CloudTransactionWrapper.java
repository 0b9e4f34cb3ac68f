package com.ca.codesv.protocols.transaction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * The body of an upload to the cloud repository: {"transactions":[...]}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CloudTransactionWrapper {
	private final List<CloudTransaction> transactions;

	public CloudTransactionWrapper(List<CloudTransaction> transactions) {
		this.transactions = transactions;
	}
}
