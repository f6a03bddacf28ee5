/*
 * Stand-in for the works-registry web API, which can't be had here: a small working server on
 * 127.0.0.1 that speaks the protocol ApiCall, ApiHelper and UploadTask speak. It checks keys and
 * signatures, creates and authorizes authkeys, serves work types and licenses from the JSON files
 * beside it, takes multipart uploads and registers works, counting them against an unpaid
 * account's quotas. The web sign-in page (apilogin) is a plain stand-in that authorizes the key
 * for the stub's one user and redirects. Run alone, it listens on the port in -Dstub.port (8080).
 */
package org.garratix.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class RegistryStub {
    /** The app's shared key pair, as ApiHelper names it. */
    public static final String SHARED_KEY = "YOUR_SHARED_KEY";
    public static final String PRIVATE_KEY = "YOUR_PRIVATE_KEY";
    public static final String USERNAME = "stubuser";
    public static final String USERCODE = "U0001";

    /** The unpaid plan: no service is on, and these are its limits. Tests may change them. */
    public final Set<String> services = ConcurrentHashMap.newKeySet();
    public long monthlyRegistrationsQuota = 10;
    public long copyrightRegistrationsQuota = 1;
    public long diskQuota = 100L * 1024 * 1024;

    public final List<Work> works = new CopyOnWriteArrayList<>();
    private long diskUsage;

    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    /** upload id -> the authkey that looked it up */
    private final Map<String, String> uploadIds = new ConcurrentHashMap<>();
    private final Map<String, Upload> tickets = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static class Work {
        public String code;
        public Map<String, String> params;
        public byte[] content;
    }

    private static class Key {
        String privatekey;
        boolean authorized;
        String noncekey;
    }

    private static class Upload {
        String authkey;
        byte[] content;
    }

    private static class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public RegistryStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2/", this::api);
        server.createContext("/upload", this::upload);
        server.createContext("/apilogin", this::login);
        server.start();
    }

    public String endpoint() {
        return base() + "/v2/";
    }

    public String login() {
        return base() + "/apilogin";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs as the API does: SHA-1 hex of the private key and "&k=v" in sorted key order. */
    private static String sign(String privatekey, Map<String, String> params) {
        StringBuilder data = new StringBuilder(privatekey);
        new TreeMap<>(params).forEach((k, v) -> data.append('&').append(k).append('=').append(v));
        return DigestUtils.sha1Hex(data.toString());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> params =
                form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object reply;
        try {
            reply = call(params);
        } catch (ApiError e) {
            Map<String, String> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            reply = Map.of("error", error);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, gson.toJson(reply));
    }

    private JsonElement data(String name) {
        return JsonParser.parseReader(new InputStreamReader(
                RegistryStub.class.getResourceAsStream(name), StandardCharsets.UTF_8));
    }

    private Object call(Map<String, String> p) throws ApiError {
        String component = String.valueOf(p.get("component"));
        if (component.equals("ztime")) {
            return Map.of("ztime", System.currentTimeMillis());
        }
        if (component.equals("work.types.tree")) {
            return Map.of("worktypegroups", data("worktypes.json"));
        }
        boolean shared = p.containsKey("sharedkey");
        Key key = keys.get(String.valueOf(p.get("authkey")));
        String privatekey = shared ? (SHARED_KEY.equals(p.get("sharedkey")) ? PRIVATE_KEY : null)
                : key == null ? null : key.privatekey;
        String signature = p.remove("signature");
        if (privatekey == null || !sign(privatekey, p).equals(signature)) {
            throw new ApiError("signature", "Unknown key or bad signature");
        }
        if (shared && component.equals("authkey.create")) {
            Key created = new Key();
            created.privatekey = newId();
            String authkey = newId();
            keys.put(authkey, created);
            return Map.of("authkeycreate", Map.of("authkey", authkey, "privatekey", created.privatekey));
        }
        if (shared && component.equals("authkey.state")) {
            return Map.of("authkeystate", state(key, p));
        }
        if (shared) {
            throw new ApiError("component", "Unknown component " + component);
        }
        if (!key.authorized) {
            throw new ApiError("notAuthorized", "The authkey is not authorized");
        }
        switch (component) {
            case "user.licenses":
                JsonArray licenses = data("licenses.json").getAsJsonArray();
                return Map.of("listpage",
                        Map.of("pagetotal", 1, "recordtotal", licenses.size(), "list", licenses));
            case "work.upload.lookup":
                String uploadid = newId();
                uploadIds.put(uploadid, p.get("authkey"));
                return Map.of("workuploadlookup",
                        Map.of("uploadid", uploadid, "uploadurl", base() + "/upload"));
            case "work.register":
                return Map.of("workregistry", Map.of("code", register(key, p)));
            default:
                throw new ApiError("component", "Unknown component " + component);
        }
    }

    private Map<String, Object> state(Key key, Map<String, String> p) {
        Map<String, Object> state = new HashMap<>();
        boolean authorized = key != null && key.authorized;
        state.put("authkey", p.get("authkey"));
        state.put("authorized", authorized);
        if (key != null) {
            key.noncekey = newId();
            state.put("noncekey", key.noncekey);
        }
        if (authorized) {
            state.put("level", "MANAGE");
            state.put("username", USERNAME);
            state.put("usercode", USERCODE);
        }
        if ("true".equals(p.get("userquota"))) {
            Map<String, Long> quota = new HashMap<>();
            quota.put("copyrightRegistrations",
                    works.stream().filter(w -> "copyright".equals(w.params.get("license"))).count());
            quota.put("copyrightRegistrationsQuota", copyrightRegistrationsQuota);
            quota.put("monthlyRegistrations", (long) works.size());
            quota.put("monthlyRegistrationsQuota", monthlyRegistrationsQuota);
            quota.put("diskUsage", diskUsage);
            quota.put("diskQuota", diskQuota);
            state.put("userquota", quota);
        }
        String service = p.get("service1");
        if (service != null) {
            boolean on = services.contains(service);
            state.put("service", on);
            state.put("services", Map.of(service, on));
        }
        return state;
    }

    private String register(Key key, Map<String, String> p) throws ApiError {
        if (key.noncekey == null || !key.noncekey.equals(p.get("noncekey"))) {
            throw new ApiError("noncekey", "The noncekey is not the one last handed out");
        }
        Upload upload = tickets.get(String.valueOf(p.get("uploadticket")));
        if (upload == null || !upload.authkey.equals(p.get("authkey"))) {
            throw new ApiError("uploadticket", "Unknown or used upload ticket");
        }
        key.noncekey = null;
        tickets.remove(p.get("uploadticket"));
        Work work = new Work();
        work.code = String.format("W%05d", works.size() + 1);
        work.params = p;
        work.content = upload.content;
        works.add(work);
        return work.code;
    }

    /** The multipart upload: the boundary is the upload id; replies with a one-time ticket. */
    private void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String uploadid = type.substring(type.indexOf("boundary=") + "boundary=".length());
        String authkey = uploadIds.remove(uploadid);
        // ISO-8859-1 maps bytes to chars one to one, so the file's bytes come back unchanged.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + uploadid))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        if (authkey == null || !uploadid.equals(parts.get("uploadid")) || !parts.containsKey("file")) {
            send(ex, 400, "Unknown upload id or missing part");
            return;
        }
        Upload upload = new Upload();
        upload.authkey = authkey;
        upload.content = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
        diskUsage += upload.content.length;
        String ticket = newId();
        tickets.put(ticket, upload);
        send(ex, 200, ticket);
    }

    /** The sign-in page's stand-in: authorizes the signed authkey and goes on to u. */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Key key = keys.get(String.valueOf(q.get("a")));
        String signature = q.remove("s");
        if (key == null || !sign(key.privatekey, q).equals(signature)) {
            send(ex, 403, "Invalid authkey or signature");
            return;
        }
        key.authorized = true;
        ex.getResponseHeaders().set("Location", q.get("u"));
        send(ex, 302, "");
    }

    public static void main(String[] args) throws IOException {
        RegistryStub stub = new RegistryStub(Integer.getInteger("stub.port", 8080));
        System.out.println("-Dapi.endpoint=" + stub.endpoint() + " -Dapi.login=" + stub.login());
    }
}
