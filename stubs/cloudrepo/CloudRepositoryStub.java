package cloudrepo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN: not the cloud transaction repository, which can't be had here. A small server on this
 * machine's loopback that answers the REST calls CloudHttpUtils makes, so that upload and replay
 * run for real. Basic auth against the data file's apiKey and apiSecret (401 otherwise); the
 * workspaces, services and starting transactions come from the data file; posted transactions
 * are kept in memory.
 *
 * <pre>
 * GET  api/v1/user                                    -> {"result":{"user":{"workspaces":[{"id","name"}]}}}
 * GET  api/v1/workspaces/{id}/services                -> {"result":[{"id","name"}]}
 * GET  api/v1/workspaces/{id}/transactions?[serviceId][&amp;type][&amp;tags=a,b][&amp;query=q] -> {"result":[{..., "dsl":{...}}]}
 * POST api/v1/workspaces/{id}/transactions?serviceId  {"transactions":[{name, description, dsl}]} -> {"result":[{"link"}]}
 * </pre>
 *
 * Start it with: mvn -q test-compile exec:java -Dexec.mainClass=cloudrepo.CloudRepositoryStub -Dexec.classpathScope=test -Dexec.args=PORT
 */
public class CloudRepositoryStub {
    public static final String DEFAULT_DATA = "stubs/cloud-repository.json";

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final ArrayNode transactions;
    private HttpServer server;

    public CloudRepositoryStub(String dataFile) throws IOException {
        data = mapper.readTree(new File(dataFile));
        transactions = (ArrayNode) data.get("transactions");
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new CloudRepositoryStub(args.length > 1 ? args[1] : DEFAULT_DATA).start(port);
        System.out.println("Cloud repository stand-in listening at http://localhost:" + port + "/");
    }

    public CloudRepositoryStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String credentials = data.get("apiKey").asText() + ":" + data.get("apiSecret").asText();
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonNode workspace = path.length == 6 && path[3].equals("workspaces") ? find(data.get("workspaces"), path[4]) : null;
        boolean post = exchange.getRequestMethod().equals("POST");
        ObjectNode answer = mapper.createObjectNode();

        if (path.length == 4 && path[3].equals("user")) {
            ArrayNode workspaces = answer.putObject("result").putObject("user").putArray("workspaces");
            data.get("workspaces").forEach(w -> workspaces.addObject().put("id", w.get("id").asLong()).put("name", w.get("name").asText()));
        } else if (workspace != null && path[5].equals("services")) {
            answer.putArray("result").addAll((ArrayNode) workspace.get("services"));
        } else if (workspace != null && path[5].equals("transactions") && !post) {
            ArrayNode result = answer.putArray("result");
            for (JsonNode transaction : transactions) {
                if (fits(transaction, workspace, query)) {
                    result.add(transaction);
                }
            }
        } else if (workspace != null && path[5].equals("transactions") && find(workspace.get("services"), query.get("serviceId")) != null) {
            ArrayNode result = answer.putArray("result");
            for (JsonNode posted : mapper.readTree(exchange.getRequestBody()).get("transactions")) {
                ObjectNode transaction = ((ObjectNode) posted).put("id", transactions.size() + 1).put("workspaceId", workspace.get("id").asLong())
                        .put("serviceId", Long.parseLong(query.get("serviceId"))).put("type", "CODESV_DSL");
                transaction.putArray("tags");
                transactions.add(transaction);
                result.addObject().put("link", exchange.getRequestURI().getPath() + "/" + transaction.get("id"));
            }
        } else {
            send(exchange, 404, null);
            return;
        }
        send(exchange, 200, mapper.writeValueAsBytes(answer));
    }

    private static boolean fits(JsonNode transaction, JsonNode workspace, Map<String, String> query) {
        boolean fits = transaction.get("workspaceId").asLong() == workspace.get("id").asLong()
                && (!query.containsKey("serviceId") || transaction.get("serviceId").asText().equals(query.get("serviceId")))
                && (!query.containsKey("type") || transaction.get("type").asText().equals(query.get("type")))
                && (!query.containsKey("query") || transaction.get("name").asText().toLowerCase().contains(query.get("query").toLowerCase()));
        if (query.containsKey("tags")) {
            for (String tag : query.get("tags").split(",")) {
                fits &= find(transaction.get("tags"), tag) != null;
            }
        }
        return fits;
    }

    /**
     * The element whose id (or own text, for plain values) equals the value.
     */
    private static JsonNode find(JsonNode array, String value) {
        for (JsonNode element : array) {
            if ((element.has("id") ? element.get("id") : element).asText().equals(value)) {
                return element;
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
