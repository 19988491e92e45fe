/*
 * Stand-in for the maker's API server, over HTTPS on this machine with the certificate for
 * localhost that the build makes (target/stub-server.p12, or the stub.keystore setting):
 * /v2/time (its clock), /v2/lease (the licence server: it always refuses, 403), /v2/update (the
 * release info in the JSON file it is given), /v2/audio/challenge and /v2/audio/session (a random
 * proof sealed to the device key, traded for a short-lived token) and GET/HEAD /a/<name> (files
 * from the folder it is given, for a valid Bearer token and the device it was issued to).
 * Run by hand: see the README.
 */
package nl.ixvilor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ApiServerStandIn {
    private static final long TOKEN_LIFETIME_MS = 300_000L;

    private final HttpsServer server;
    private final File updateFile;
    private final File audioDir;
    private final SecureRandom random = new SecureRandom();
    /** Challenge id to {proof, device}. */
    private final Map<String, String[]> challenges = new ConcurrentHashMap<>();
    /** Token to {device, expiry}. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    public ApiServerStandIn(int port, File updateFile, File audioDir) throws Exception {
        this.updateFile = updateFile;
        this.audioDir = audioDir;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** https://localhost:port, the base that the app is pointed at. */
    public String base() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/v2/time")) {
                send(exchange, 200, new JSONObject().put("now", System.currentTimeMillis()));
            } else if (path.equals("/v2/lease")) {
                send(exchange, 403, new JSONObject().put("error", "refused"));
            } else if (path.equals("/v2/update")) {
                if (updateFile == null || !updateFile.isFile()) sendBytes(exchange, 404, "text/plain", new byte[0]);
                else sendBytes(exchange, 200, "application/json", Files.readAllBytes(updateFile.toPath()));
            } else if (path.equals("/v2/audio/challenge") && method.equals("POST")) {
                challenge(exchange);
            } else if (path.equals("/v2/audio/session") && method.equals("POST")) {
                session(exchange);
            } else if (path.startsWith("/a/") && (method.equals("GET") || method.equals("HEAD"))) {
                audio(exchange, path.substring(3), method.equals("HEAD"));
            } else {
                sendBytes(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            sendBytes(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Seals a random proof to the posted device key with RSA-OAEP SHA-256. */
    private void challenge(HttpExchange exchange) throws Exception {
        JSONObject device = readJson(exchange).getJSONObject("device");
        byte[] spki = Base64.getUrlDecoder().decode(device.getString("spki"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki)),
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                new PSource.PSpecified("ixvilor-audio-v1".getBytes(StandardCharsets.UTF_8))));
        String proof = randomText();
        String id = randomText();
        challenges.put(id, new String[] {proof, device.getString("device")});
        byte[] sealed = cipher.doFinal(proof.getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, new JSONObject().put("id", id)
            .put("encrypted", Base64.getUrlEncoder().withoutPadding().encodeToString(sealed)));
    }

    /** Trades a matching proof, once, for a token bound to the challenge's device. */
    private void session(HttpExchange exchange) throws Exception {
        JSONObject request = readJson(exchange);
        String[] challenge = challenges.remove(request.getString("id"));
        if (challenge == null || !MessageDigest.isEqual(challenge[0].getBytes(StandardCharsets.UTF_8),
            request.getString("proof").getBytes(StandardCharsets.UTF_8))) {
            send(exchange, 403, new JSONObject().put("error", "proof"));
            return;
        }
        String token = randomText();
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokens.put(token, new String[] {challenge[1], Long.toString(expiry)});
        send(exchange, 200, new JSONObject().put("token", token).put("exp", expiry));
    }

    private void audio(HttpExchange exchange, String name, boolean head) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] grant = authorization == null || !authorization.startsWith("Bearer ")
            ? null : tokens.get(authorization.substring(7));
        if (grant == null || !grant[0].equals(exchange.getRequestHeaders().getFirst("x-device"))
            || Long.parseLong(grant[1]) <= System.currentTimeMillis()) {
            sendBytes(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        File file = new File(audioDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            sendBytes(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    private String randomText() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        sendBytes(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    /** Arguments: port, the release info JSON file, the audio folder. */
    public static void main(String[] args) throws Exception {
        ApiServerStandIn server = new ApiServerStandIn(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("API server stand-in at " + server.base());
    }
}
