/*
 * Works with a cloud repository REST API to list workspaces and their services, download
 * transaction DSLs and upload new transactions. Every request takes its base URL from
 * config.validateAndGetUri() and sends an HTTP Basic Authorization header built from the API key
 * and the secret key. Each request runs through a client built on one shared pooled connection
 * manager. A request is repeated after an exception or any status other than 200 until the
 * configured number of retries is used up, and then TransactionException is thrown.
 * getCloudWorkspacesInformation fetches all workspaces, keeps those named in the configuration and
 * fills each one with the result of getServiceInfo.
 */
package com.ca.codesv.protocols.util;

import com.ca.codesv.protocols.transaction.CloudService;
import com.ca.codesv.protocols.transaction.CloudTransaction;
import com.ca.codesv.protocols.transaction.CloudTransactionWrapper;
import com.ca.codesv.protocols.transaction.CloudWorkspace;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.ca.codesv.sdk.CloudRepositoryConfig;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudHttpUtils {

    /**
     * Shared by every client that getClient builds, so connections are pooled across all requests
     * in this class.
     */
    private static PoolingHttpClientConnectionManager connectionManager = poolingHttpClientConnectionManager();

    private static Logger logger = LoggerFactory.getLogger(CloudHttpUtils.class);

    /**
     * Builds a new client on each call, all on the same pooled connection manager, with cookie
     * handling off so no session state carries between requests.
     */
    public static CloseableHttpClient getClient(){
        return HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .disableCookieManagement()
                .build();
    }

    /**
     * Returns an empty list for a null config. Otherwise it makes one request for the workspace
     * list plus one getServiceInfo request for each workspace it keeps.
     */
    public static List<CloudWorkspace> getCloudWorkspacesInformation(CloudRepositoryConfig config) {
        if (config == null) {
            return Collections.emptyList();
        }

        CloseableHttpClient client = getClient();
        try {
            String url = config.validateAndGetUri();

            HttpGet httpGet = new HttpGet(url + CloudRepositoryConfig.WORKSPACES_ENDPOINT);
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
            // BasicScheme encodes apiKey:secretKey into a Basic Authorization header.
            httpGet.addHeader(new BasicScheme().authenticate(creds, httpGet, null));

            // A negative setting counts as zero, so at least one attempt is always made.
            int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ?  config.getRepeatOnConnectionFail() : 0;
            int i=0;

            CloseableHttpResponse response = null;

            // Attempts run at i = 0 up to repeatCounter with no delay between them. With
            // repeatCounter 2 there are three attempts, logged as retries 1 and 2, and the third
            // failure throws. TransactionException thrown here is unchecked and passes through the
            // catch blocks below unchanged.
            while (true) {
                try {
                    response = client.execute(httpGet);
                }
                catch (Exception e) {
                    // Any exception from execute counts as a failed attempt, and its cause is not
                    // kept in the thrown TransactionException.
                    if (i == repeatCounter) {
                        throw new TransactionException("Failed to get workspace information after "+repeatCounter+" retries.");
                    }
                    logger.warn("Fetching workspace information (retrying ... "+(i+1)+")");
                    i++;
                    continue;
                }

                int responseStatus = response.getStatusLine().getStatusCode();

                // Only 200 counts as success, and any other status, including other 2xx codes, is
                // retried.
                if (responseStatus == 200) {
                    logger.info("Workspace information fetched successfully.");
                    break;
                }

                // Closing a rejected response returns its connection to the pool before the next
                // attempt.
                response.close();
                if (responseStatus != 200 && i == repeatCounter) {
                    throw new TransactionException("Failed to get workspace information after "+repeatCounter+" retries.");
                }

                logger.warn("Fetching workspace information (retrying ... "+(i+1)+")");
                i++;
            }

            ObjectMapper mapper = new ObjectMapper();

            String responseBody = EntityUtils.toString(response.getEntity());
            JSONObject jsonResponse = new JSONObject(responseBody);
            // The workspaces array sits at result.user.workspaces. If any of these keys is
            // missing, org.json throws an unchecked JSONException, which is not caught here.
            Object workspaces = jsonResponse.
                    getJSONObject("result").
                    getJSONObject("user").
                    get("workspaces");

            // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
            List<CloudWorkspace> cloudWorkspaces = Arrays.asList(
                    mapper.readValue(workspaces.toString(),
                            CloudWorkspace[].class));

            // Runs before filtering, so it checks configured names against every workspace the
            // server returned.
            showWarningIfWorkspaceNotExist(config, cloudWorkspaces);

            // keep only the workspaces named in the configuration
            List<CloudWorkspace> workspacesToUse = cloudWorkspaces.stream()
                    .filter(w -> w!= null && config.getWorkspaces().contains(w.getName()))
                    .collect(Collectors.toList());

            // Services are attached in place on the kept workspace objects, one request per
            // workspace.
            for (CloudWorkspace workspace : workspacesToUse) {
                workspace.setCloudServices(getServiceInfo(workspace, config));
            }
            return workspacesToUse;
        } catch (IOException e) {
            logger.error("Problem with getting workspace information from the cloud repository {}", e);
            throw new TransactionException("Problem with getting workspace information from the cloud repository",e);
        } catch (AuthenticationException e) {
            logger.error("Problem with getting workspace information from the cloud repository {}", e);
            throw new TransactionException("Problem with getting workspace information from the cloud repository",e);
        }

    }


    /**
     * Returns an empty list if either argument is null. Otherwise it fetches the services of one
     * workspace, whose id fills the SERVICES_ENDPOINT format, and maps the top-level "result"
     * value onto CloudService objects.
     */
    public static List<CloudService> getServiceInfo(CloudWorkspace workspace, CloudRepositoryConfig config) {
        if (config == null || workspace == null) {
            return Collections.emptyList();
        }

        CloseableHttpClient client = getClient();
        try {

            String url = config.validateAndGetUri();

            StringBuilder requestUrl = new StringBuilder(url);
            requestUrl.append(String.format(CloudRepositoryConfig.SERVICES_ENDPOINT, workspace.getId()));
            HttpGet httpGet = new HttpGet(requestUrl.toString());
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
            httpGet.addHeader(new BasicScheme().authenticate(creds, httpGet, null));

            // Uses the same retry rule as getCloudWorkspacesInformation: repeatCounter + 1
            // attempts in total, and a negative setting counts as zero.
            int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ?  config.getRepeatOnConnectionFail() : 0;
            int i=0;
            CloseableHttpResponse response = null;

            while (true) {

                try {
                    response = client.execute(httpGet);
                }
                catch (Exception e) {
                    if (i == repeatCounter) {
                        throw new TransactionException("Failed to get service information after "+repeatCounter+" retries.");
                    }
                    logger.warn("Fetching service information (retrying ... "+(i+1)+")");
                    i++;
                    continue;
                }

                int responseStatus = response.getStatusLine().getStatusCode();

                if (responseStatus == 200) {
                    logger.info("Service information fetched successfully.");
                    break;
                }

                // Closed before retrying so the pooled connection is released.
                response.close();
                if (responseStatus != 200 && i == repeatCounter) {
                    throw new TransactionException("Failed to get service information after "+repeatCounter+" retries.");
                }

                logger.warn("Fetching service information (retrying ... "+(i+1)+")");
                i++;
            }

            JSONObject serviceResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
            // The whole "result" value is handed to Jackson, so it must be a JSON array of service
            // objects.
            Object services = serviceResponse.get("result");

            ObjectMapper mapper = new ObjectMapper();

            return Arrays.asList(
                    mapper.readValue(services.toString(),
                            CloudService[].class));

        } catch (IOException e) {
            logger.error("Problem with getting services information from the cloud repository {}", e);
            throw new TransactionException("Problem with getting services information from the cloud repository", e);
        } catch (AuthenticationException e) {
            logger.error("Problem with getting services information from the cloud repository {}", e);
            throw new TransactionException("Problem with getting services information from the cloud repository", e);
        }
    }

    /**
     * Returns the "dsl" values of the matching transactions joined by commas, or null when config
     * is null. type is concatenated onto the endpoint pattern before String.format runs, so it
     * becomes part of the format string.
     */
    public static String getTransactionsFromSingleRepoAndService(CloudRepositoryConfig config,
                                               TransactionRule rule, Long workspaceId, Long serviceId, String type) {
        if (config == null) {
            return null;
        }
        CloseableHttpClient client = getClient();
        try {
            String url = config.validateAndGetUri();
            StringBuilder requestUrl = new StringBuilder(url);
            // A null serviceId selects the workspace-wide endpoint, which takes only the workspace
            // id.
            if (serviceId != null) {
                requestUrl.append(String.format(CloudRepositoryConfig.API_ENDPOINT + type, workspaceId, serviceId));
            } else {
                requestUrl.append(String.format(CloudRepositoryConfig.API_ENDPOINT_NO_SERVICE + type, workspaceId));
            }

            // All tags are joined with commas and encoded as a single value, so tags [a, "b c"]
            // give &tags=a%2Cb+c.
            if (rule.getTags() != null && !rule.getTags().isEmpty()) {
                requestUrl.append("&tags=");
                requestUrl.append(URLEncoder.encode(StringUtils.join(rule.getTags(), ","), "UTF-8"));
            }

            // The transaction name is sent as the query parameter, and it is omitted when null.
            if (rule.getTxnName() != null) {
                requestUrl.append("&query=");
                requestUrl.append(URLEncoder.encode(rule.getTxnName(), "UTF-8"));
            }

            HttpGet httpGet = new HttpGet(requestUrl.toString());
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
            httpGet.addHeader(new BasicScheme().authenticate(creds,
                    httpGet,
                    null));

            // Uses the same retry rule as the other requests, with repeatCounter + 1 attempts in
            // total.
            int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ?  config.getRepeatOnConnectionFail() : 0;
            int i=0;
            CloseableHttpResponse response = null;

            while (true) {
                try {
                    response = client.execute(httpGet);
                }
                catch (Exception e) {
                    if (i == repeatCounter) {
                        throw new TransactionException("Failed to get transaction information after "+repeatCounter+" retries.");
                    }
                    logger.warn("Fetching transaction information (retrying ... "+(i+1)+")");
                    i++;
                    continue;
                }

                int responseStatus = response.getStatusLine().getStatusCode();

                if (responseStatus == 200) {
                    logger.info("Transaction information fetched successfully.");
                    break;
                }

                response.close();
                if (responseStatus != 200 && i == repeatCounter) {
                    throw new TransactionException("Failed to get transaction information after "+repeatCounter+" retries.");
                }

                logger.warn("Fetching transaction information (retrying ... "+(i+1)+")");
                i++;
            }

            // Lines are joined without separators, which leaves the JSON intact because raw
            // newlines can only sit between tokens. The bytes are decoded as UTF-8.
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
            StringBuffer result = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }

            // The body must be an object whose "result" key holds an array, or org.json throws
            // JSONException.
            JSONObject transactionResponse = new JSONObject(result.toString());
            JSONArray transactions = transactionResponse.getJSONArray("result");

            StringBuilder dsls = new StringBuilder();
            // Each transaction's "dsl" value is appended through its toString, so a nested JSON
            // object is written as JSON text and followed by a comma.
            for (int i2 = 0; i2 < transactions.length(); i2++) {
                JSONObject transaction = transactions.getJSONObject(i2);
                dsls.append(transaction.get("dsl"));
                dsls.append(",");
            }

            // Drops the trailing comma, so dsls A and B give "A,B", and no transactions gives an
            // empty string.
            if (dsls.length() >= 1) {
                dsls.setLength(dsls.length() - 1);
            }

            return dsls.toString();
        } catch (IOException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        } catch (AuthenticationException e) {
            logger.error("Problem with getting transactions from the cloud repository {}", e);
            throw new TransactionException("Problem with getting transactions from the cloud repository", e);
        }
    }

    /**
     * Does nothing when any argument is null. Otherwise it POSTs the transaction, wrapped in a
     * one-element list, to the endpoint for the given workspace and service ids.
     */
    public static void sendTransaction(CloudRepositoryConfig config, CloudWorkspace workspace,
                                       CloudService service, CloudTransaction transaction) {

        if (config == null || workspace == null || service == null || transaction == null) {
            return;
        }

        CloseableHttpClient client = getClient();
        try {

            String url = config.validateAndGetUri();

            StringBuilder requestUrl = new StringBuilder(url);
            requestUrl.append(String.format(CloudRepositoryConfig.TRANSACTION_ENDPOINT, workspace.getId(), service.getId()));

            HttpPost httpPost = new HttpPost(requestUrl.toString());

            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(config.getApiKey(), config.getSecretKey());
            httpPost.addHeader(new BasicScheme().authenticate(creds, httpPost, null));

            ObjectMapper om = new ObjectMapper();
            // StringEntity can be read repeatedly, so the same request body can be sent again on
            // each retry.
            httpPost.setEntity(new StringEntity(
                    om.writeValueAsString(new CloudTransactionWrapper(Collections.singletonList(transaction))), StandardCharsets.UTF_8));

            // The JSON headers are set after authenticate, and they leave the Authorization header
            // in place.
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // Uses the same retry rule as the GET requests, with repeatCounter + 1 attempts in
            // total.
            int repeatCounter = (config.getRepeatOnConnectionFail() > 0) ?  config.getRepeatOnConnectionFail() : 0;
            int i=0;
            CloseableHttpResponse response = null;

            while (true) {

                try {
                    response = client.execute(httpPost);
                }
                catch (Exception e) {
                    if (i == repeatCounter) {
                        throw new TransactionException("Failed to create transaction after "+repeatCounter+" retries.");
                    }
                    logger.warn("Creating transaction (retrying ... "+(i+1)+")");
                    i++;
                    continue;
                }

                int responseStatus = response.getStatusLine().getStatusCode();

                if (responseStatus == 200) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // On success the response must hold a "result" array whose entries each have a
                    // "link" string, and each link is logged.
                    JSONArray result = jsonResponse.getJSONArray("result");

                    for (int k =0; k<result.length(); k++) {
                        String link = ((JSONObject)result.get(k)).getString("link");
                        logger.info("Transaction created successfully:"+link);
                    }

                    break;
                }

                response.close();
                if (responseStatus != 200 && i == repeatCounter) {
                    throw new TransactionException("Failed to create transaction after "+repeatCounter+" retries.");
                }

                logger.warn("Creating transaction (retrying ... "+(i+1)+")");
                i++;
            }

        } catch (IOException e) {
            logger.error("Problem with sending transaction to the cloud repository {}", e);
            throw new TransactionException("Problem with sending transaction to the cloud repository", e);
        } catch (AuthenticationException e) {
            logger.error("Problem with sending transaction to the cloud repository {}", e);
            throw new TransactionException("Problem with sending transaction to the cloud repository", e);
        }
    }

    /**
     * Only logs a warning for each configured workspace name that no returned workspace matches
     * exactly. It never fails, and a null config or list skips the check.
     */
    private static void showWarningIfWorkspaceNotExist(final CloudRepositoryConfig config,
                                                       final List<CloudWorkspace> allWorkspaces) {

        if (config == null || allWorkspaces == null) {
            return;
        }

        for (String workspaceName : config.getWorkspaces()) {
            boolean exist = allWorkspaces.
                    stream().
                    anyMatch(w -> w.getName().equals(workspaceName));
            if (!exist) {
                logger.warn(String.format("Workspace %s not found", workspaceName));
            }
        }
    }

    /**
     * With both limits at 50, a single route may use the whole pool, and further requests wait for
     * a free connection once 50 are leased.
     */
    private static PoolingHttpClientConnectionManager poolingHttpClientConnectionManager() {
        PoolingHttpClientConnectionManager result = new PoolingHttpClientConnectionManager();
        result.setDefaultMaxPerRoute(50);
        result.setMaxTotal(50);
        return result;
    }
}
