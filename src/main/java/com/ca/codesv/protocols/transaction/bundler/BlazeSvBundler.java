package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.protocols.transaction.CloudService;
import com.ca.codesv.protocols.transaction.CloudTransaction;
import com.ca.codesv.protocols.transaction.CloudTxnRepository;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.protocols.transaction.TxnRepoStore;
import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.transaction.Repository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to publish a dsl to Blazemeter. Only needs to be built once, and calling method may use the same instance when calling 'sendDsl' at
 * different times for different transactions.
 */

public class BlazeSvBundler {
  private static Logger logger = LoggerFactory.getLogger(BlazeSvBundler.class);
  /**
   * Read once per instance from the blazesv.upload system property. Only "true", in any case,
   * turns it on.
   */
  private Boolean active = Boolean.parseBoolean(System.getProperty("blazesv.upload", "false"));
  private ObjectMapper om;

  public BlazeSvBundler() {
    om = new ObjectMapper();
  }

  public void sendDsl(String dsl, String txName) {
    // Upload happens when either the store flag or the system property is on.
    if (!TxnRepoStore.getInstance().isEnableUploadToBlazeSv() && !active) {
      return;
    }

    String serviceToUpload = TxnRepoStore.getInstance().getServiceToUpload();
    String workspaceToUpload = TxnRepoStore.getInstance().getWorkspaceToUpload();

    //Find cloud transaction repository. Workspace given for upload should have been already found
    CloudTxnRepository repository = findRepository(TxnRepoStore.getInstance().getWorkspaceToUpload());

    //The workspace requested for upload is unknown: warn and throw so the tests stop.
    if (repository == null) {
      // This also covers a null workspace name, because findRepository returns null for it. Unlike
      // invalid JSON, this throws and stops the test.
      String warn = String.format("Unable to find specified workspace %s in cloud repository", workspaceToUpload);
      logger.warn(warn);
      throw new TransactionException(warn);
    }
    //Check if BZ has provided service
    Optional<CloudService> service = repository.getWorkspace().getCloudServices().stream().filter((s) -> {
      // The service name must match exactly, including case.
      return s.getName().equals(serviceToUpload);
    }).findFirst();

    //The service requested for upload is unknown: warn and throw so the tests stop.
    if (!service.isPresent()) {
      String warn = String.format("Unable to find specified service %s in workspace %s", serviceToUpload, workspaceToUpload);
      logger.warn(warn);
      throw new TransactionException(warn);
    }

    CloudTransaction cloudTransaction = new CloudTransaction();
    cloudTransaction.setName(txName);
    cloudTransaction.setDescription("");
    try {
      // Invalid DSL JSON only logs a warning and skips the upload; it does not throw.
      cloudTransaction.setDsl(om.readTree(dsl));
    } catch (IOException ex) {
      logger.warn("Failed to read provided dsl json.");
      return;
    }
    CloudHttpUtils.sendTransaction(repository.getConfig(), repository.getWorkspace(), service.get(), cloudTransaction);
  }

  /**
   * Needs an exact, case-sensitive name match, whereas the builder matched workspace names
   * ignoring case. Returns the first matching cloud repository.
   */
  private CloudTxnRepository findRepository(String workspaceName) {
    if (workspaceName == null) {
      return null;
    }

    TxnRepoStore store = TxnRepoStore.getInstance();
    for (Repository tempRepository : store.getWorkspaces()) {

      if (tempRepository instanceof CloudTxnRepository) {
        //If this is desired workspace, then use it.
        if (workspaceName.equals(((CloudTxnRepository) tempRepository).getWorkspace().getName())) {
          return (CloudTxnRepository) tempRepository;
        }
      }
    }
    return null;
  }

  private String buildCloudRepoUri(CloudTxnRepository repository, String vsId) {
    StringBuffer buffer = new StringBuffer();

    if (repository.getConfig().getUri().endsWith("/")) {
      buffer.append(repository.getConfig().getUri());
    } else {
      buffer.append(repository.getConfig().getUri()).append("/");
    }
    buffer.append("api/v1/workspaces/");
    try {
      buffer.append(URLEncoder.encode(repository.getWorkspace().getName(), "UTF-8"));
      buffer.append("/virtualservices/");
      buffer.append(URLEncoder.encode(vsId, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    buffer.append("/transactions");
    return buffer.toString();
  }
}
