/*
 * Holds the settings for reaching a cloud transaction repository: a base URI, a key pair, a
 * workspace list, options for exporting or uploading DSL, and a retry count. The constructor is
 * private, so instances come only from the nested ConfigBuilder. The builder collects workspaces
 * across calls, and its DSL methods switch their feature flags on as they store their targets. The
 * endpoint constants are format strings with no leading slash. They fit after the trailing slash
 * that validateAndGetUri guarantees on the URI.
 */
package com.ca.codesv.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudRepositoryConfig implements RepositoryConfig {
    /**
     * Takes a workspace and then a service id, and ends with an empty type parameter that a value
     * is meant to follow. For example, String.format(API_ENDPOINT, "ws1", "svc") gives
     * "api/v1/workspaces/ws1/transactions?serviceId=svc&page=0&limit=-1&type=".
     */
    public static final String API_ENDPOINT = "api/v1/workspaces/%s/transactions?serviceId=%s&page=0&limit=-1&type=";
    /**
     * Same query as API_ENDPOINT but with only the workspace placeholder, so it is not filtered by
     * service.
     */
    public static final String API_ENDPOINT_NO_SERVICE = "api/v1/workspaces/%s/transactions?page=0&limit=-1&type=";
    /**
     * Like API_ENDPOINT with both placeholders, but without the trailing type parameter.
     */
    public static final String TRANSACTION_ENDPOINT = "api/v1/workspaces/%s/transactions?serviceId=%s&page=0&limit=-1";
    public static final String WORKSPACES_ENDPOINT = "api/v1/user";
    public static final String SERVICES_ENDPOINT = "api/v1/workspaces/%s/services?page=0&limit=-1";
    public static final String CODESV_TYPE = "CODESV_DSL";
    
    /**
     * Returned by both the static getTYPE and the instance getType.
     */
    private static final String TYPE = "CLOUD";

    private String uri;
    private String apiKey;
    private String secretKey;
    private List<String> workspaces;

    //DSL features
    private boolean enableDslExportAsFile;
    private boolean enableDslUploadToTransactionRepository;
    private String dslExportDir;
    private String vsToUpload;
    private String workspaceToUpload;
    /**
     * Builder default is 3; any int is kept as given, including zero or negatives.
     */
    private int repeatOnConnectionFail;

    /**
     * Stores the workspace list reference as given, so a list passed by the builder stays shared
     * with it.
     */
    private CloudRepositoryConfig(String uri, String apiKey, String secretKey, List<String> workspaces,
                                  boolean enableDslExportAsFile, boolean enableDslUploadToTransactionRepository, String dslExportDir,
                                  String vsToUpload, String workspaceToUpload,int repeatOnConnectionFail) {
        this.uri = uri;
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.workspaces = workspaces;
        this.enableDslExportAsFile = enableDslExportAsFile;
        this.enableDslUploadToTransactionRepository = enableDslUploadToTransactionRepository;
        this.dslExportDir = dslExportDir;
        this.vsToUpload = vsToUpload;
        this.workspaceToUpload = workspaceToUpload;
        this.repeatOnConnectionFail = repeatOnConnectionFail;

    }

    public static String getTYPE() {
        return TYPE;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String validateAndGetUri() {
        if(uri == null) {
            throw new IllegalArgumentException("Cloud repository url is empty.");
        } else if(!uri.endsWith("/")) {
            this.uri = uri + "/";
        }
        return uri;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public List<String> getWorkspaces() {
        return workspaces;
    }

    public void setWorkspaces(List<String> workspaces) {
        this.workspaces = workspaces;
    }

    public boolean isEnableDslExportAsFile() {
        return enableDslExportAsFile;
    }

    public void setEnableDslExportAsFile(boolean enableDslExportAsFile) {
        this.enableDslExportAsFile = enableDslExportAsFile;
    }

    public boolean isEnableDslUploadToTransactionRepository() {
        return enableDslUploadToTransactionRepository;
    }

    public void setEnableDslUploadToTransactionRepository(boolean enableDslUploadToTransactionRepository) {
        this.enableDslUploadToTransactionRepository = enableDslUploadToTransactionRepository;
    }

    public String getDslExportDir() {
        return dslExportDir;
    }

    public void setDslExportDir(String dslExportDir) {
        this.dslExportDir = dslExportDir;
    }

    public String getVsToUpload() {
        return vsToUpload;
    }

    public void setVsToUpload(String vsToUpload) {
        this.vsToUpload = vsToUpload;
    }

    public String getWorkspaceToUpload() {
        return workspaceToUpload;
    }

    public void setWorkspaceToUpload(String workspaceToUpload) {
        this.workspaceToUpload = workspaceToUpload;
    }

    public int getRepeatOnConnectionFail() {
    	return repeatOnConnectionFail;
    }
    
    public void setRepeatOnConnectionFail( int repeatOnConnectionFail) {
    	this.repeatOnConnectionFail = repeatOnConnectionFail;
    }
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    /**
     * Fluent builder; every with/export/upload method returns the same builder so calls can be
     * chained before build.
     */
    public static class ConfigBuilder {
        private String uri;
        private String apiKey;
        private String apiSecret;
        /**
         * Starts as an empty list, not null, so withWorkspace can always append.
         */
        private List<String> workspaces = new ArrayList<String>();
        /** DSL : export DSL as file */
        private boolean enableDslExportAsFile;
        /** DSL : upload DSL to cloud virtual service */
        private boolean enableDslUploadToTransactionRepository;
        /** DSL: path to export DSL file (optional) */
        private String dslExportDir;
        /** DSL: cloud virtual service to upload the DSL to */
        private String vsToUpload;
        /** DSL: workspace to upload the DSL to */
        private String workspaceToUpload;

       private int repeatOnConnectionFail = 3;
        /**
         * Passes this builder's own workspace list, so two builds from one builder share that
         * list.
         */
        public CloudRepositoryConfig build() {
            return new CloudRepositoryConfig(uri, apiKey, apiSecret, workspaces,
                    enableDslExportAsFile, enableDslUploadToTransactionRepository, dslExportDir,
                    vsToUpload, workspaceToUpload, repeatOnConnectionFail);
        }

        public ConfigBuilder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public ConfigBuilder withApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public ConfigBuilder withApiSecret(String apiSecret) {
            this.apiSecret = apiSecret;
            return this;
        }

        /**
         * Adds to earlier calls rather than replacing them, and keeps duplicates.
         * withWorkspace("a") then withWorkspace("b", "a") gives [a, b, a]. A null array is
         * ignored, but withWorkspace((String) null) adds one null element.
         */
        public ConfigBuilder withWorkspace(String ... workspaces) {
            if (workspaces != null) {
                this.workspaces.addAll(Arrays.asList(workspaces));
            }
            return this;
        }
        
        public ConfigBuilder exportDslAsFile(String dslExportDir) {
            this.dslExportDir = dslExportDir;
            this.enableDslExportAsFile = true;
            return this;
        }

        /**
         * Turns export on without touching dslExportDir, which keeps any earlier value or stays
         * null.
         */
        public ConfigBuilder exportDslAsFile() {
            this.enableDslExportAsFile = true;
            return this;
        }

        /**
         * Sets both targets and the flag together; nulls are stored without checks.
         */
        public ConfigBuilder uploadDslToTransactionRepository(String workspaceToUpload, String vsToUpload) {
            this.workspaceToUpload = workspaceToUpload;
            this.vsToUpload = vsToUpload;
            this.enableDslUploadToTransactionRepository = true;
            return this;
        }
        
        public ConfigBuilder withRepeatOnConnectionFailed(int repeatOnConnectionFailed) {
        	this.repeatOnConnectionFail = repeatOnConnectionFailed;
        	return this;
        }
    }

}
