package de.obvovan.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the DTCO maker's update server, which is not reachable here. It listens on this
 * machine's loopback and knows the user serials given to it:
 * <ul>
 * <li>"check-dtco-update" with "dtco_serial": {"dtco_key": Base64 key, "counter": n}, the same key
 * for the same DTCO each time, n counting the keys handed to that user;</li>
 * <li>"check-dtco-update" without it: {"counter": n};</li>
 * <li>"check-dtco-upgrade", and "check-dtco-update" with "success": records the result, answers
 * "sucess";</li>
 * <li>an unknown user serial: a plain-text refusal.</li>
 * </ul>
 * It prints whatever it records or hands out.
 * <p>
 * Usage: UpdateServerStandIn &lt;port&gt; &lt;user serial&gt;...
 */
public class UpdateServerStandIn {

    private final HttpServer server;
    private final Set<String> userSerials;
    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public UpdateServerStandIn(int port, Collection<String> userSerials) throws IOException {
        this.userSerials = new HashSet<>(userSerials);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new UpdateServerStandIn(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Update server listens on port " + args[0]);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            answer = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private synchronized String answer(String body) {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return "Not a JSON request";
        }
        String user = request.optString("serial");
        String function = request.optString("function");
        if (!userSerials.contains(user)) {
            System.out.println("Server: refused user serial " + user);
            return "Unknown user serial " + user;
        }
        if ("check-dtco-upgrade".equals(function) || ("check-dtco-update".equals(function) && request.has("success"))) {
            System.out.println("Server: recorded result " + request);
            return "sucess";
        }
        if (!"check-dtco-update".equals(function)) {
            return "Unknown function " + function;
        }
        if (!request.has("dtco_serial")) {
            System.out.println("Server: counter " + counters.getOrDefault(user, 0) + " for user " + user);
            return new JSONObject().put("counter", counters.getOrDefault(user, 0)).toString();
        }
        int dtcoSerial = request.getInt("dtco_serial");
        byte[] key = keys.computeIfAbsent(dtcoSerial, serial -> {
            byte[] newKey = new byte[16];
            random.nextBytes(newKey);
            return newKey;
        });
        int counter = counters.merge(user, 1, Integer::sum);
        String encodedKey = Base64.getEncoder().encodeToString(key);
        System.out.println("Server: key " + encodedKey + " for DTCO " + dtcoSerial + " to user " + user + ", counter " + counter);
        return new JSONObject().put("dtco_key", encodedKey).put("counter", counter).toString();
    }
}
