/*
 * Stand-in for the device API behind the paired apiUrl: POST /v1/device/heartbeat,
 * GET /v1/device/policy?since=N and POST /v1/device/events, each for a device that shows
 * "Authorization: Device <token>" with a token it knows (401 otherwise). It serves the policy it
 * holds (304 when the device already has that version), keeps the event batches and the last
 * heartbeat it received, and its heartbeat answer carries the policy and list versions it holds.
 * Requests are served in parallel; each events request releases one permit of arrived, then
 * waits for hold while a test has set one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceApi extends HttpsStub {

    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final List<JSONArray> batches = new CopyOnWriteArrayList<>();
    public volatile JSONObject policy = new JSONObject();
    public volatile String listVersion;
    public volatile JSONObject lastHeartbeat;
    public final Semaphore arrived = new Semaphore(0);
    public volatile CountDownLatch hold;

    public DeviceApi(String... tokens) throws Exception {
        super("127.0.0.1", "127.0.0.1", 0);
        this.tokens.addAll(List.of(tokens));
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Device ") || !tokens.contains(auth.substring(7))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        JSONObject out = new JSONObject();
        if (method.equals("POST") && path.equals("/v1/device/heartbeat")) {
            lastHeartbeat = body(exchange);
            out.put("policyVersion", policy.optLong("version"));
            if (listVersion != null) out.put("listVersion", listVersion);
        } else if (method.equals("GET") && path.equals("/v1/device/policy")) {
            String query = exchange.getRequestURI().getQuery();
            String since = query != null && query.startsWith("since=") ? query.substring(6) : "";
            if (since.equals(String.valueOf(policy.optLong("version")))) {
                send(exchange, 304, new byte[0]);
                return;
            }
            out.put("policy", policy);
        } else if (method.equals("POST") && path.equals("/v1/device/events")) {
            JSONArray events = body(exchange).getJSONArray("events");
            arrived.release();
            if (hold != null) hold.await();
            batches.add(events);
            out.put("received", events.length());
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }
}
