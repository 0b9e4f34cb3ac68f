package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.Repository;
import com.google.common.base.Strings;

/**
 * A repository that may belong to one virtual service.
 */
public abstract class TxnRepository implements Repository {
	private final String virtualServiceName;

	public TxnRepository(String virtualServiceName) {
		this.virtualServiceName = virtualServiceName;
	}

	/**
	 * True when the repository has no virtual service name, no name is asked for, or the two are
	 * equal.
	 */
	@Override
	public boolean checkVirtualServiceName(String virtualServiceName) {
		return Strings.isNullOrEmpty(this.virtualServiceName) || Strings.isNullOrEmpty(virtualServiceName)
				|| this.virtualServiceName.equals(virtualServiceName);
	}
}
