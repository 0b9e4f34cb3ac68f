/*
 * Keeps the process-wide list of transaction repositories, plus export and upload settings that
 * other code reads through getInstance. The cloud-config constructor resets the settings, adds one
 * CloudTxnRepository per configured workspace found on the server, and installs itself as the
 * shared instance. The useTransaction overloads then build a UseTransactionRule and pass it to
 * each repository that accepts one of its service names. The static methods give one-off access:
 * getTransactions dispatches on the config type, and useTransactions virtualizes a ready-made
 * list. DSL export and upload stay enabled only while the current call stack still contains the
 * recorded test class; once that check fails, the flags switch off and stay off until set again.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.transaction.export.ExportUtils;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.RepositoryConfig;
import com.ca.codesv.sdk.transaction.Repository;
import com.ca.codesv.sdk.transaction.RepositoryStore;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxnRepoStore implements RepositoryStore {

	private static Logger logger = LoggerFactory.getLogger(TxnRepoStore.class);

	/**
	 * Created lazily on the first getInstance call, or replaced by a store built from a cloud
	 * config.
	 */
	private static TxnRepoStore instance = null;

	private List<Repository> workspaces = new ArrayList<>();
	private boolean enableExportToFile = false;
	private boolean enableUploadToBlazeSv = false;
	private String exportDir;
	private String workspaceToUpload;
	private String testClassName;
	private String serviceToUpload;
	private int repeatOnConnectionFail;

	private TxnRepoStore() {

	}

	public TxnRepoStore(CloudRepositoryConfig config, Object testInstance) {
		// Only the "CLOUD" type configures anything. Any other non-null type leaves an empty store
		// that is not installed as the shared instance.
		if (config.getType() == null) {
			throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");
		}

		if (config.getType().equals("CLOUD")) {
			clear();
			if (testInstance != null) {
				// Only the simple name is kept, and checkClassNotChanged matches it as a substring
				// of stack frame class names. For example, "MyTest" also matches frames of
				// "MyTestHelper".
				setTestClassName(testInstance.getClass().getSimpleName());
			}
			setEnableExportToFile(config.isEnableDslExportAsFile());
			setEnableUploadToTransactionRepository(config.isEnableDslUploadToTransactionRepository());
			setServiceToUpload(config.getVsToUpload());
			setWorkspaceToUpload(config.getWorkspaceToUpload());
			setExportDir(config.getDslExportDir());
			// Workspaces are looked up once, here; configured names with no server match (ignoring
			// case) are dropped without error.
			List<CloudWorkspace> workspaceInformation = CloudHttpUtils.getCloudWorkspacesInformation(config);

			for (String workspaceName : config.getWorkspaces()) {
				Optional<CloudWorkspace> workspaceToUse = workspaceInformation.stream()
						.filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();

				if (workspaceToUse.isPresent()) {
					this.workspaces.add(new CloudTxnRepository(workspaceToUse.get(), config));
				}
			}
			// Transaction builders read the export and upload settings from the shared store.
			instance = this;
		}
	}

	public static TxnRepoStore getInstance() {
		// Creates a store with default settings and no repositories when no cloud store has been
		// installed.
		if (instance == null) {
			instance = new TxnRepoStore();
		}

		return instance;
	}

	public static void useTransactions(List<Transaction> transactions) {
		if (transactions != null) {
			// Transactions are virtualized in list order; a null list does nothing.
			transactions.forEach(t -> useTransaction(t));
		}
	}

	public static void useTransaction(Transaction transaction) {
		transaction.virtualize();
	}

	public void useTransaction(String transactionName) {
		UseTransactionRule rule = new UseTransactionRule.RuleBuilder().forTransaction(transactionName).build();
		useTransactionWithRule(rule);
	}

	public void useTransaction(String transactionName, String serviceName) {
		UseTransactionRule rule = new UseTransactionRule.RuleBuilder(serviceName).forTransaction(transactionName).build();
		useTransactionWithRule(rule);
	}

	public void useTransaction(String transactionName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
		UseTransactionRule rule = new UseTransactionRule.RuleBuilder().forTransaction(transactionName).withHttps(httpsConfig)
				.build();
		useTransactionWithRule(rule);
	}

	public void useTransaction(String transactionName, String serviceName, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
		UseTransactionRule rule = new UseTransactionRule.RuleBuilder(serviceName).forTransaction(transactionName).withHttps(httpsConfig)
				.build();
		useTransactionWithRule(rule);
	}

	public static List<Transaction> getTransactions(RepositoryConfig config, TransactionRule rule) {
		// A null type or any type other than "CLOUD" or "CLASS" throws IllegalArgumentException.
		// The config must also be the matching subclass, or the cast fails.
		if (config.getType() == null)
			throw new IllegalArgumentException("RepositoryConfig of unknown type provider.");

		if (config.getType().equals("CLOUD")) {
			return CloudTxnRepository.getRepositoryTransactions((CloudRepositoryConfig) config, rule);
		} else if (config.getType().equals("CLASS")) {
			return ClassTxnRepository.getRepositoryTransactions((ClassRepositoryConfig) config, rule);
		} else {
			throw new IllegalArgumentException("Provided configuration not supported.");
		}
	}

	public List<Repository> getWorkspaces() {
		return workspaces;
	}

	/**
	 * Invocation runs once for each workspace that accepts one of the listed service names. A rule
	 * with no service names invokes nothing.
	 */
	@Override
	public void applyUseTransactionRule(TransactionRule rule) {
		for (Repository workspace : workspaces) {
			for (String vsName : rule.getServiceNames()) {
				if (workspace.checkVirtualServiceName(vsName)) {
					workspace.invokeTransactions(rule);
					break;
				}
			}
		}
	}

	/**
	 * Resets repositories and export/upload settings but leaves repeatOnConnectionFail unchanged.
	 */
	public void clear() {
		this.workspaces.clear();
		this.exportDir = null;
		this.enableExportToFile = false;
		this.enableUploadToBlazeSv = false;
		this.workspaceToUpload = null;
		this.serviceToUpload = null;
		this.testClassName = null;
	}

	public void useTransactionWithRule(UseTransactionRule rule) {
		logger.info("Invoking transactions from workspaces");
		applyUseTransactionRule(rule);

	}

	public void exportDsl(String filename, String dsl) {
		if (!this.enableExportToFile) {
			return;
		}
		// The export directory is chosen in this order: the file.dsl.export system property, then
		// the configured exportDir, then "out" under the working directory.
		String exportPath = System.getProperty("file.dsl.export");
		if (exportPath == null) {
			if (this.exportDir != null) {
				exportPath = this.exportDir;
			} else {
				exportPath = ExportUtils.combinePaths(System.getProperty("user.dir"), File.separator, "out");
			}
		}
		logger.info("Exporting dsl with name {} to {}", filename, exportPath);
		String stubRootPath = ExportUtils.createStubDirectory(exportPath, false);
		ExportUtils.deleteDuplicateStubs(stubRootPath, dsl);

		Runnable task = new ExportRunnable(ExportUtils.combinePaths(stubRootPath, File.separator, filename), dsl);
		// run() is called directly, so the file is written on the calling thread and a write
		// failure reaches the caller as a RuntimeException.
		task.run();
	}

	public String getServiceToUpload() {
		return serviceToUpload;
	}

	public void setServiceToUpload(String serviceToUpload) {
		this.serviceToUpload = serviceToUpload;
	}

	public String getWorkspaceToUpload() {
		return workspaceToUpload;
	}

	public void setWorkspaceToUpload(String workspaceToUpload) {
		this.workspaceToUpload = workspaceToUpload;
	}

	public String getTestClassName() {
		return testClassName;
	}

	public void setTestClassName(String testClassName) {
		this.testClassName = testClassName;
	}

	public boolean isEnableExportToFile() {
		// A failed check sets the flag to false for good; later calls return false, even from the
		// test class, until setEnableExportToFile is called again.
		if (!checkClassNotChanged()) {
			this.enableExportToFile = false;
		}
		return enableExportToFile;
	}

	public void setEnableExportToFile(boolean enableExportToFile) {
		this.enableExportToFile = enableExportToFile;
	}

	public boolean isEnableUploadToBlazeSv() {
		// Same latch as the export flag; only setEnableUploadToTransactionRepository turns it back
		// on.
		if (!checkClassNotChanged()) {
			this.enableUploadToBlazeSv = false;
		}
		return enableUploadToBlazeSv;
	}

	public void setEnableUploadToTransactionRepository(boolean enableUploadToBlazeSv) {
		this.enableUploadToBlazeSv = enableUploadToBlazeSv;
	}

	public void setExportDir(String exportDir) {
		this.exportDir = exportDir;
	}

	/**
	 * get the count of transaction connection repeat retry count (0 by default)
	 */
	public int getRepeatOnConnectionFailCount() {
		return this.repeatOnConnectionFail;
	}

	public void setRepeatOnConnectionFailCount(int count) {
		this.repeatOnConnectionFail = count;
	}

	private boolean checkClassNotChanged() {
		// A fresh Throwable captures the current call stack, which is searched below for the test
		// class.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		// With no test class recorded, only the export flag is cleared here; false is returned, so
		// the calling getter clears its own flag too.
		if (this.testClassName == null) {
			this.enableExportToFile = false;
		} else {
			for (StackTraceElement stackTraceElement : stackTrace) {
				// Passes when any frame's class name contains the test class name or equals the
				// bundler class. For example, a call made from inside a test method of that class
				// passes.
				if ((stackTraceElement != null && stackTraceElement.getClassName().contains(this.testClassName))
						|| stackTraceElement.getClassName()
								.equals("com.ca.codesv.protocols.transaction.bundler.CloudBundler")) {
					return true;
				}
			}
		}
		if (enableExportToFile)
			logger.info("Disabling dsl export, export for test class complete.");
		return false;
	}

	/**
	 * Writes one DSL string to one file as UTF-8.
	 */
	static class ExportRunnable implements Runnable {
		private String filename;
		private String dsl;

		public ExportRunnable(String filename, String dsl) {
			this.filename = filename;
			this.dsl = dsl;
		}

		@Override
		public void run() {
			try {
				logger.debug("Exporting stub into " + this.filename);
				File file = new File(filename);
				Files.write(dsl, file, Charset.forName("UTF-8"));

			} catch (Exception e) {
				// The message carries only the file name; the caught exception is not attached as
				// the cause.
				throw new RuntimeException("Failed to write stub " + this.filename);
			}
		}
	}
}
