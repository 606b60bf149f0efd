/*
 * Stand-in for the app's server, used by tests and the start command: serves every endpoint of
 * com.solderex.rest.APIHelper over HTTP on 127.0.0.1 from the in-memory ServerState:
 * StubServer server = StubServer.start();
 * AppConfig.apiUrl = server.url();
 * ... server.state() ...
 * server.stop();
 * Calls carry "Authorization: Bearer <token>"; a missing or unknown token gets 401 except on
 * sign-in calls and catalogue images. Errors answer {"errors":{field:[code]}}.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService executor;
    private final ServerState state;
    private final List<Route> routes = new ArrayList<>();

    /** One request as a route sees it. */
    static final class Call {
        long user;
        String token;
        String[] path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        String contentType;

        long id(int group) {
            return Long.parseLong(path[group]);
        }

        JsonObject json() {
            JsonObject o = body.length == 0 ? null : GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            return o == null ? new JsonObject() : o;
        }

        int num(String name, int fallback) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
        }
    }

    interface Handler {
        /** Returns the answer: byte[] is sent as PNG, null as {}, anything else as JSON. */
        Object handle(Call c) throws IOException;
    }

    record Route(String method, Pattern pattern, boolean auth, Handler handler) {
    }

    private StubServer(int port) throws IOException {
        state = new ServerState();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        routes();
    }

    /** Starts a server on a free port. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer(0);
        server.http.start();
        return server;
    }

    /** Base address for AppConfig.apiUrl, ending with a slash. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    public ServerState state() { return state; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void routes() {
        ServerState s = state;
        // auth and user
        route("POST", "auth/login", false, c -> s.login(c.json()));
        route("POST", "auth/register", false, c -> s.register(c.json()));
        route("POST", "auth/social", false, c -> s.social(c.json()));
        route("POST", "auth/restore", false, c -> { s.restore(c.json()); return null; });
        route("POST", "auth/reset/([^/]+)", false, c -> { s.reset(c.path[1], c.json()); return null; });
        route("POST", "auth/logout", true, c -> { s.logout(c.token); return null; });
        route("PUT", "auth/profile", true, c -> s.updateMe(c.user, c.json()));
        route("POST", "user/terms", true, c -> { s.terms(c.user); return null; });
        route("POST", "user/device", true, c -> s.device(c.user, c.token, c.json()));
        route("GET", "user/me", true, c -> s.userGet(c.user));
        route("GET", "user/me/photo", true, c -> avatar(c.user));
        route("POST", "user/me/photo", true, c -> { s.setAvatar(c.user, filePart(c)); return avatar(c.user); });
        route("GET", "users/(\\d+)", true, c -> s.userGet(c.id(1)));
        route("GET", "users/(\\d+)/photo", true, c -> avatar(c.id(1)));
        // tasks and projects
        route("GET", "tasks", true, c -> s.tasks(c.user, c.num("page", 1), c.query.get("dateBegin"), c.query.get("dateEnd")));
        route("GET", "tasks/owner", true, c -> s.ownerTasks(c.user, c.num("page", 1), c.num("pageSize", 0)));
        route("GET", "tasks/public", true, c -> s.publicTasks(c.user, c.num("page", 1), c.num("pageSize", 0), c.query.get("languages")));
        route("GET", "tasks/(\\d+)", true, c -> s.task(c.user, c.id(1)));
        route("POST", "tasks", true, c -> s.createTask(c.user, c.json()));
        route("PUT", "tasks/(\\d+)", true, c -> s.editTask(c.user, c.id(1), c.json()));
        route("DELETE", "tasks/(\\d+)", true, c -> s.deleteTask(c.user, c.id(1)));
        route("POST", "tasks/(\\d+)/complete", true, c -> s.complete(c.user, c.id(1)));
        route("POST", "tasks/(\\d+)/reopen", true, c -> s.reopen(c.user, c.id(1)));
        route("PUT", "tasks/(\\d+)/public", true, c -> { s.setPublic(c.user, c.id(1), c.json()); return null; });
        route("POST", "projects", true, c -> s.createProject(c.user, c.json()));
        route("PUT", "projects/(\\d+)", true, c -> s.editProject(c.user, c.id(1), c.json()));
        route("DELETE", "projects/(\\d+)", true, c -> s.deleteProject(c.user, c.id(1)));
        // guarantors, requests, guarantorships and whips
        route("GET", "guarantors", true, c -> s.guarantors(c.user, c.num("page", 1), c.num("pageSize", 0), c.query.get("filter")));
        route("POST", "guarantor/request", true, c -> s.request(c.user, c.json(), false));
        route("POST", "guarantor/request/become", true, c -> s.request(c.user, c.json(), true));
        route("GET", "guarantor/tasks/(\\d+)", true, c -> s.myPublicTask(c.user, c.id(1)));
        route("GET", "guarantor/tasks/(\\d+)/requests", true, c -> s.taskRequests(c.user, c.id(1), c.num("page", 1)));
        route("POST", "guarantor/request/(\\d+)/accept", true, c -> { s.accept(c.user, c.id(1)); return null; });
        route("POST", "guarantor/request/(\\d+)/decline", true, c -> { s.close(c.user, c.id(1), false); return null; });
        route("POST", "guarantor/request/(\\d+)/cancel", true, c -> { s.close(c.user, c.id(1), true); return null; });
        route("GET", "guarantor/guarantorships/(\\d+)", true, c -> s.guarantorship(c.user, c.id(1)));
        route("GET", "cards", true, c -> s.cards(c.user, c.num("page", 1)));
        route("GET", "cards/(\\d+)/image", false, c -> image(s.catalogue.card(c.id(1)) != null, 0x4CAF50));
        route("POST", "guarantor/whip/(\\d+)", true, c -> s.whip(c.user, c.id(1), c.json()));
        route("POST", "guarantor/whip/(\\d+)/thank", true, c -> s.thank(c.user, c.id(1), c.json()));
        // gamification and events
        route("GET", "gamification/progress", true, c -> s.progress(c.user));
        route("GET", "gamification/stats", true, c -> s.stats(c.user));
        route("GET", "titles/(\\d+)/image", false, c -> image(s.catalogue.titles.stream().anyMatch(t -> t.id == c.id(1)), 0x3F51B5));
        route("GET", "achievements", true, c -> s.achievements(c.user, c.num("page", 1), c.num("pageSize", 0)));
        route("GET", "achievements/(\\d+)/image", false, c -> image(s.catalogue.achievements.stream().anyMatch(a -> a.id == c.id(1)), 0xFFC107));
        route("GET", "leaderboard", true, c -> s.leaderboard(c.user, c.query.get("filter"), c.num("page", 1), c.num("pageSize", 0)));
        route("GET", "events", true, c -> s.events(c.user, c.num("page", 1), c.num("pageSize", 0),
                c.num("primary", 0) == 1, c.num("unread", 0) == 1, null));
        route("GET", "events/persons/(\\d+)", true, c -> s.events(c.user, c.num("page", 1), c.num("pageSize", 0), false, false, c.id(1)));
        route("POST", "events/(\\d+)/read", true, c -> { s.readEvent(c.user, c.id(1)); return null; });
        route("POST", "events/persons/(\\d+)/read", true, c -> { s.readAll(c.user, c.id(1)); return null; });
        // market
        route("GET", "market/balance", true, c -> s.balance(c.user));
        route("GET", "market/products", true, c -> s.products(c.num("page", 1), c.num("pageSize", 0)));
        route("GET", "market/products/(\\d+)/image", false, c -> image(s.catalogue.product(c.id(1)) != null, 0xE91E63));
        route("POST", "market/order/create", true, c -> s.orderBegin(c.user, c.json()));
        route("POST", "market/order/complete", true, c -> { s.orderComplete(c.user, c.json()); return null; });
    }

    private void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), auth, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            Call c = new Call();
            c.body = exchange.getRequestBody().readAllBytes();
            c.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) c.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            c.token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
            ServerState.User user = state.userByToken(c.token);
            boolean pathFound = false;
            for (Route route : routes) {
                Matcher m = route.pattern().matcher(path);
                if (!m.matches()) continue;
                pathFound = true;
                if (!route.method().equals(exchange.getRequestMethod())) continue;
                if (route.auth() && user == null) {
                    send(exchange, 401, error("token", "app.auth.errors.token.invalid"));
                    return;
                }
                c.path = new String[m.groupCount() + 1];
                for (int i = 1; i <= m.groupCount(); i++) c.path[i] = decode(m.group(i));
                answer(exchange, route, c, user);
                return;
            }
            send(exchange, pathFound ? 405 : 404, error("path", pathFound ? "method_not_allowed" : "not_found"));
        }
    }

    private void answer(HttpExchange exchange, Route route, Call c, ServerState.User user) throws IOException {
        Object result;
        try {
            synchronized (state) {
                if (user != null) {
                    c.user = user.id;
                    state.touch(user.id);
                }
                result = route.handler().handle(c);
            }
        } catch (ServerState.Fail f) {
            send(exchange, f.status, error(f.field, f.getMessage()));
            return;
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException e) {
            // Unreadable JSON, numbers or times in the request.
            send(exchange, 400, error("body", String.valueOf(e.getMessage())));
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error("server", String.valueOf(e)));
            return;
        }
        if (result instanceof byte[] png) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        } else {
            send(exchange, 200, result == null ? "{}" : GSON.toJson(result));
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String field, String code) {
        return GSON.toJson(Map.of("errors", Map.of(field, List.of(code))));
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** The user's uploaded avatar, else a placeholder in a colour of their own. */
    private byte[] avatar(long userId) throws IOException {
        byte[] uploaded = state.avatar(userId);
        return uploaded != null ? uploaded : png((int) (userId * 0x9E3779B1L) & 0xFFFFFF);
    }

    private static byte[] image(boolean exists, int rgb) throws IOException {
        if (!exists) throw new ServerState.Fail(404, "id", "app.errors.id.not_found");
        return png(rgb);
    }

    /** The content of the first file in a multipart/form-data body. */
    private static byte[] filePart(Call c) {
        int at = c.contentType == null ? -1 : c.contentType.indexOf("boundary=");
        // ISO-8859-1 maps every byte to one char, so the body can be searched as text.
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        String boundary = at < 0 ? null : "--" + c.contentType.substring(at + 9).replace("\"", "").trim();
        int start = boundary == null || !body.contains(boundary) ? -1 : body.indexOf("\r\n\r\n", body.indexOf(boundary));
        int end = start < 0 ? -1 : body.indexOf("\r\n" + boundary, start);
        if (end < 0) throw new ServerState.Fail(400, "avatar", "app.errors.avatar.missing");
        return body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 16x16 PNG of one colour (0xRRGGBB). */
    static byte[] png(int rgb) throws IOException {
        int size = 16;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0); // no filter
                for (int x = 0; x < size; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
