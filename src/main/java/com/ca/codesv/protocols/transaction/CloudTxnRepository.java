/*
 * Fetches transactions for a cloud workspace over HTTP as JSON text and joins them into one JSON
 * array. Each array element is then either wrapped as a CloudRepoTransaction or sent straight to
 * the invoker. The static path matches workspace names from the config against the server's
 * workspace list; the instance path uses the workspace and config given at construction. Both
 * paths share the private fetch routine, and both cast the rule to UseTransactionRule to read its
 * HTTPS settings, so no other rule type works here.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudTxnRepository extends TxnRepository {
	private static final Logger logger = LoggerFactory.getLogger(CloudTxnRepository.class);
	private CloudRepositoryConfig config;
	private CloudWorkspace workspace;

	public CloudTxnRepository(String virtualServiceName) {
		super(virtualServiceName);
	}

	/**
	 * The virtual service name passed to the parent is empty because checkVirtualServiceName
	 * accepts any name for this repository.
	 */
	public CloudTxnRepository(CloudWorkspace workspace, String uri, String apiKey, String secretKey) {
		super("");
		this.config = new CloudRepositoryConfig.ConfigBuilder().withUri(uri).withApiKey(apiKey).withApiSecret(secretKey).build();
		this.workspace = workspace;
	}

	public CloudTxnRepository(CloudWorkspace workspace, CloudRepositoryConfig config) {
		super("");
		this.config = config;
		this.workspace = workspace;
	}

	public static List<Transaction> getRepositoryTransactions(CloudRepositoryConfig config, TransactionRule rule) {
		List<Transaction> transactions = new ArrayList<>();
		try {
			List<CloudWorkspace> workspaceInformation = CloudHttpUtils.getCloudWorkspacesInformation(config);


			// Workspace names are matched ignoring case, and null entries are skipped; a name with
			// no match is skipped silently, so the result may be empty.
			for (String workspaceName : config.getWorkspaces()) {

				Optional<CloudWorkspace> workspaceToUse = workspaceInformation.stream()
						.filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();

				if (workspaceToUse.isPresent()) {
					String unescaped = getTransactionsFromRepos(config, workspaceToUse.get(), rule);
					JSONArray array = new JSONArray(unescaped);
					for (int i = 0; i < array.length(); i++) {
						// Each array element is serialized again as its own JSON string; the cast
						// throws ClassCastException for any rule that is not a UseTransactionRule.
						transactions.add(new CloudRepoTransaction(array.getJSONObject(i).toString(),
								((UseTransactionRule) rule).getHttpsConfig()));
					}
				}

			}

		} catch (JSONException e) {
			logger.error("Problem with parsing transactions from the cloud repository {}", e);
			throw new TransactionException("Problem with parsing transactions from the cloud repository, " +
					"check your cloud repository connection configuration and ensure that there are transaction in " +
					"cloud repository that match your rule.", e);
		}
		return transactions;
	}

	private static String getTransactionsFromRepos(CloudRepositoryConfig config, CloudWorkspace workspace,
			TransactionRule rule) {
		// Missing inputs yield an empty JSON array, which parses to zero transactions.
		if (config == null || workspace == null || rule == null) {
			return "[]";
		}
		// Unknown service names only log a warning; the filter below leaves them out instead of
		// failing.
		for (String serviceName : rule.getServiceNames()) {
			if (workspace.getCloudServices().stream().noneMatch(s -> s.getName().equals(serviceName))) {
				logger.warn(String.format("Service %s not found", serviceName));
			}
		}
		List<CloudService> ruleServices = null;
		// When the rule has no services, one request covers the whole workspace with a null
		// service id, and its reply is placed between the brackets as it is.
		if (rule.hasServices()) {
			ruleServices = workspace.getCloudServices().stream()
					.filter(s -> rule.getServiceNames().contains(s.getName())).collect(Collectors.toList());
		}
		StringBuilder transactions = new StringBuilder("[");
		if (ruleServices == null) {
			String txnJson = CloudHttpUtils.getTransactionsFromSingleRepoAndService(config, rule, workspace.getId(),
					null, CloudRepositoryConfig.CODESV_TYPE);
			transactions.append(txnJson);
		} else {
			for (CloudService service : ruleServices) {
				String txnJson = CloudHttpUtils.getTransactionsFromSingleRepoAndService(config, rule, workspace.getId(),
						service.getId(), CloudRepositoryConfig.CODESV_TYPE);
				// Replies are joined with commas into a single JSON array, and null or empty
				// replies are skipped so they add no empty element.
				if (txnJson != null && !txnJson.isEmpty()) {
					transactions.append(txnJson);
					transactions.append(",");
				}
			}

			// drop the trailing comma
			if (transactions.length() >= 2) {
				transactions.setLength(transactions.length() - 1);
			}
		}
		transactions.append("]");

		return transactions.toString();
	}

	private String getTransactionsFromRepos(TransactionRule rule) {
		return getTransactionsFromRepos(this.config, this.workspace, rule);
	}

	@Override
	public boolean checkVirtualServiceName(String virtualServiceName) {
		// Every name is accepted, so TxnRepoStore invokes this repository for any rule that lists
		// at least one service name.
		return true;
	}

	@Override
	public void invokeTransactions(TransactionRule rule) {
		String unescaped = "";
		try {
			unescaped = this.getTransactionsFromRepos(rule);
			// A reply that is not a JSON array throws JSONException; the raw text is reported in
			// both the log and the TransactionException.
			JSONArray array = new JSONArray(unescaped);
			for (int i = 0; i < array.length(); i++) {
				InvokerFactory.getInstance().invokeWithHttps(array.getJSONObject(i).toString(), ((UseTransactionRule) rule).getHttpsConfig());
			}
		} catch (JSONException e) {
			logger.error(
					"Problem with parsing transactions from the cloud repository: not a valid JSON " + unescaped, e);
			throw new TransactionException(
					"Problem with parsing transactions from the cloud repository: not a valid JSON "
							+ unescaped,
					e);
		}
	}

	@Override
	public void invokeDefaultInitTransaction(String className, String method, String url) {
		// Delegates directly to the invoker, so unlike the class repository this operation is
		// supported.
		InvokerFactory.getInstance().invokeDefault(className, method, url);
	}

	public CloudRepositoryConfig getConfig() {
		return this.config;
	}

	public CloudWorkspace getWorkspace() {
		return this.workspace;
	}
}
