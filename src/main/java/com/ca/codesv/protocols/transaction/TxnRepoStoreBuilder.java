/*
 * Builds the TxnRepoStore used for a test run: fluent setters record export, upload and retry
 * settings, and build() copies them into the store from TxnRepoStore.getInstance() after clearing
 * it. Build then reads the test object's class annotations and registers a repository in the store
 * for each annotation whose type is meta-annotated with TransactionRepository. CLASS repositories
 * come from listed classes, and REMOTE ones are fetched from cloud workspaces over HTTP. The retry
 * count must already be in the store before the REMOTE lookup, because that branch reads it back
 * from the store.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.util.CloudHttpUtils;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.annotation.TransactionRepository;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the builder pattern to create various types of transaction repositories.
 */
public class TxnRepoStoreBuilder {

  private static final Logger logger = LoggerFactory.getLogger(TxnRepoStoreBuilder.class);

  private boolean enableExport;
  private boolean enableUpload;
  private String serviceToUpload;
  private String exportDir;
  private String workspaceToUpload;
  /**
   * Default number of retries on a failed connection; it reaches the cloud config only through the
   * store.
   */
  private int repeatOnConnectionFail = 3;


  /**
   * Looks for CodeSV Transaction repositories from the target class.
   */
  private static void findTransactionRepositories(Object testInstance, TxnRepoStore store) {
    if (testInstance != null) {
      for (Annotation annotation : testInstance.getClass().getDeclaredAnnotations()) {
        if (annotation.annotationType().isAnnotationPresent(TransactionRepository.class)) {
          // The repository kind is read from the TransactionRepository meta-annotation on the
          // annotation's type, not from the annotation itself.
          TransactionRepository.RepositoryType repositoryType = annotation.annotationType().getAnnotation(TransactionRepository.class).repositoryType();
          switch (repositoryType) {
            case CLASS:
              // Repository classes are read from the TransactionClassRepository annotation on the
              // test class.
              Class<?>[] classRepos = testInstance.getClass().getAnnotation(TransactionClassRepository.class).repoClasses();
              logger.debug("Adding class repositories");
              for (Class<?> clazz : classRepos) {
                logger.trace("Adding class repo {}", clazz.getName());
                // Stays null when the repository class has no VirtualServiceRepository annotation.
                String virtualServiceRepository = null;
                if (clazz.isAnnotationPresent(VirtualServiceRepository.class)) {
                  VirtualServiceRepository serviceRepository = clazz.getAnnotation(VirtualServiceRepository.class);
                  virtualServiceRepository = serviceRepository.virtualServiceName();
                }
                store.getWorkspaces().add(new ClassTxnRepository(clazz.getName(), virtualServiceRepository));
              }
              break;
            case REMOTE:
              String[] workspaceNames = testInstance.getClass().getAnnotation(TransactionCloudRepository.class).workspaces();
              String uri = testInstance.getClass().getAnnotation(TransactionCloudRepository.class).uri();
              String apiKey = testInstance.getClass().getAnnotation(TransactionCloudRepository.class).apiKey();
              String apiSecret = testInstance.getClass().getAnnotation(TransactionCloudRepository.class).apiSecret();

              //Build config with given settings
              CloudRepositoryConfig config = new CloudRepositoryConfig.ConfigBuilder()
                  .withUri(uri)
                  .withApiKey(apiKey).withRepeatOnConnectionFailed(store.getRepeatOnConnectionFailCount()).withApiSecret(apiSecret).withWorkspace(workspaceNames)
                  .build();

              //Get workspaces info given config
              List<CloudWorkspace> workspaces = CloudHttpUtils.getCloudWorkspacesInformation(config);

              //For all found workspaces, find desired workspaces and create cloud transaction repository based on them.
              for (String workspaceName : workspaceNames) {
                // Names are matched case-insensitively and null entries are skipped, so a
                // requested "dev" matches a workspace named "Dev". If several match, the first in
                // list order wins. A requested name with no match adds nothing and raises no
                // error.
                Optional<CloudWorkspace> workspaceToUse = workspaces.stream().filter(w -> w != null && w.getName().equalsIgnoreCase(workspaceName)).findFirst();
                if (workspaceToUse.isPresent()) {
                  store.getWorkspaces().add(new CloudTxnRepository(workspaceToUse.get(), config));
                }
              }
              break;
            default:
              // Any repository kind other than CLASS or REMOTE stops the build with an exception.
              throw new IllegalArgumentException("Repository type " + repositoryType + " is not supported");
          }
        }
      }
    }

  }


  /**
   * Build the TxnRepoStore to return.
   */
  public TxnRepoStore build(Object testInstance) {
    // Clearing first drops repositories and settings left from an earlier build, so each build
    // starts empty before the builder's fields are copied in.
    TxnRepoStore store = TxnRepoStore.getInstance();
    // reset local state
    store.clear();
    store.setEnableExportToFile(enableExport);
    store.setEnableUploadToTransactionRepository(enableUpload);
    store.setServiceToUpload(serviceToUpload);
    store.setWorkspaceToUpload(workspaceToUpload);
    store.setExportDir(exportDir);
    // This must run before findTransactionRepositories, whose REMOTE branch passes the store's
    // retry count into the cloud config.
    store.setRepeatOnConnectionFailCount(repeatOnConnectionFail);

    // With a null test instance the store holds only the copied settings: no repositories are
    // added and no test class name is set.
    if (testInstance != null) {
      findTransactionRepositories(testInstance, store);
      store.setTestClassName(testInstance.getClass().getSimpleName());
    }

    return store;
  }

  /**
   * Leaves exportDir as it was, which is null unless the one-argument overload was called earlier.
   */
  public TxnRepoStoreBuilder exportDslAsFile() {
    logger.info("Enabling dsl export");
    enableExport = true;
    return this;
  }

  public TxnRepoStoreBuilder exportDslAsFile(String exportDir) {
    logger.info("Enabling dsl export");
    enableExport = true;
    this.exportDir = exportDir;
    return this;
  }

  /**
   * Only the flag is reset; a directory given earlier is kept and is used again if export is
   * re-enabled.
   */
  public TxnRepoStoreBuilder disableExport() {
    logger.info("Disabling dsl export");
    enableExport = false;
    return this;
  }

  /**
   * Sets the upload target and switches upload on; no method in this builder switches it off
   * again.
   */
  public TxnRepoStoreBuilder uploadDslToTransactionRepository(String repository, String service) {
    this.workspaceToUpload = repository;
    this.serviceToUpload = service;
    this.enableUpload = true;
    return this;
  }

  public TxnRepoStoreBuilder setRepeatOnConnectionFailCount(int count) {
    this.repeatOnConnectionFail = count;
    return this;
  }
}
