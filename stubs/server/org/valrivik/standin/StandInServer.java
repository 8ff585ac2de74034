/*
 * Stand-in for the app's server and its sign-in service, which can't be had here. An HTTP server
 * on 127.0.0.1 that answers what ValriVikHttpClient sends:
 *   POST <base>[/<variant>]/<pluginId>          a binary Thrift call, answered by the plugin's handler
 *   <base>[/<variant>]/raw-<pluginId>?action=…  a raw call, answered by the plugin's handler
 *   <base>[/<variant>]/raw-authentication       sign-in: action=login (username, password) gives a
 *                                                session and a refresh token; action=refresh
 *                                                (refresh_token) gives a new session
 *   GET <base>/go/<pluginId>                     a redirect to the plugin's page
 * Sessions travel in X-PC-AUTH-PCSESSID; a call that needs one and has none gets HTTP 401.
 */
package org.valrivik.standin;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import okio.Buffer;

import org.valrivik.platform.android.io.ReceivingTransport;
import org.valrivik.platform.android.io.SendingTransport;
import org.valrivik.platform.android.io.StrictBinaryProtocol;

public class StandInServer {

    /** A plugin's part of the server. */
    public interface Handler {
        /**
         * Reads the arguments of the method from args and answers, or returns null for a method it
         * does not have.
         */
        Reply call(String method, Protocol args, Exchange exchange) throws IOException;

        /** The body of a raw call, or null for an action it does not have. */
        default byte[] raw(String action, Exchange exchange) throws IOException {
            return null;
        }
    }

    /** The result struct of a call, with its adapter. */
    public static final class Reply {
        final Adapter<Object, ?> adapter;
        final Object value;

        @SuppressWarnings("unchecked")
        public <T> Reply(Adapter<T, ?> adapter, T value) {
            this.adapter = (Adapter<Object, ?>) adapter;
            this.value = value;
        }
    }

    /** Thrown by a handler for a call that needs a session and has none: HTTP 401. */
    public static final class Unauthorized extends RuntimeException {
    }

    /** One request as a handler sees it. */
    public final class Exchange {
        public final String variant;
        public final String pluginId;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();

        Exchange(String variant, String pluginId, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.variant = variant;
            this.pluginId = pluginId;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The signed-in user, or null. */
        public String user() {
            String sessionId = headers.get("x-pc-auth-pcsessid");
            return sessionId == null ? null : sessions.get(sessionId);
        }

        /** The signed-in user; without one the call is answered with HTTP 401. */
        public String requireUser() {
            String user = user();
            if (user == null) {
                throw new Unauthorized();
            }
            return user;
        }

        public void setResponseHeader(String name, String value) {
            responseHeaders.put(name, value);
        }

        /** The server's own base URL, as the app reaches it. */
        public String baseUrl() {
            return StandInServer.this.baseUrl();
        }

        public StandInServer server() {
            return StandInServer.this;
        }
    }

    /** What the app sent, for the tests to look at. */
    public static final class RecordedRequest {
        public final String path;
        public final String query;
        public final Map<String, String> headers;

        RecordedRequest(String path, String query, Map<String, String> headers) {
            this.path = path;
            this.query = query;
            this.headers = headers;
        }
    }

    private static final Map<String, String> USERS = Collections.singletonMap("student", "secret");

    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> extraHeaders = new ConcurrentHashMap<>();
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private volatile boolean available = true;

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        handlers.put("dashboard", new DashboardHandler());
        handlers.put("directory", new DirectoryHandler());
        handlers.put("events", new EventsHandler());
        handlers.put("cloudprint", new CloudPrintHandler());
        handlers.put("survey", new SurveyHandler());
        handlers.put("communication", new CommunicationHandler());
        handlers.put("moodle", new MoodleHandler());
        handlers.put("camipro", new CamiproHandler());
        handlers.put("beacons", new BeaconsHandler());
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Handler handler(String pluginId) {
        return handlers.get(pluginId);
    }

    /** Every response carries this header from now on, e.g. a banner the server announces. */
    public void addResponseHeader(String name, String value) {
        extraHeaders.put(name, value);
    }

    public void clearResponseHeaders() {
        extraHeaders.clear();
    }

    /** While unavailable (maintenance), every request is answered with HTTP 503. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Ends every session; refresh tokens stay valid. */
    public void expireSessions() {
        sessions.clear();
    }

    /** The requests answered so far, in order. */
    public List<RecordedRequest> requests() {
        return requests;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = headers(ex);
            if (!available) {
                respond(ex, 503, new byte[0], null);
                return;
            }
            List<String> segments = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(s);
                }
            }
            if (segments.size() == 2 && segments.get(0).equals("go")) {
                ex.getResponseHeaders().add("Location", DashboardHandler.redirectTarget(segments.get(1)));
                respond(ex, 302, new byte[0], null);
                return;
            }
            if (segments.isEmpty() || segments.size() > 2) {
                respond(ex, 404, new byte[0], null);
                return;
            }
            String last = segments.get(segments.size() - 1);
            String variant = segments.size() == 2 ? segments.get(0) : null;
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if ("application/x-www-form-urlencoded".equals(headers.get("content-type"))) {
                query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            boolean raw = last.startsWith("raw-");
            String pluginId = raw ? last.substring(4) : last;
            Exchange exchange = new Exchange(variant, pluginId, query, headers, body);
            if (raw && pluginId.equals("authentication")) {
                respond(ex, signIn(exchange), new byte[0], exchange);
                return;
            }
            Handler handler = handlers.get(pluginId);
            if (handler == null) {
                respond(ex, 404, new byte[0], exchange);
            } else if (raw) {
                byte[] answer = handler.raw(query.get("action"), exchange);
                respond(ex, answer == null ? 404 : 200, answer == null ? new byte[0] : answer, exchange);
            } else {
                respond(ex, 200, thrift(handler, body, exchange), exchange);
            }
        } catch (Unauthorized e) {
            respond(ex, 401, new byte[0], null);
        } catch (Exception e) {
            System.err.println("stand-in server: " + e);
            respond(ex, 500, new byte[0], null);
        }
    }

    private byte[] thrift(Handler handler, byte[] body, Exchange exchange) throws IOException {
        StrictBinaryProtocol in = new StrictBinaryProtocol(new ReceivingTransport(new ByteArrayInputStream(body)));
        MessageMetadata message = in.readMessageBegin();
        Reply reply = handler.call(message.name, in, exchange);
        Buffer out = new Buffer();
        StrictBinaryProtocol protocol = new StrictBinaryProtocol(new SendingTransport(out));
        protocol.writeMessageBegin(message.name, reply == null ? (byte) 3 : (byte) 2, message.seqId);
        protocol.writeStructBegin(reply == null ? "TApplicationException" : "result");
        if (reply == null) {
            protocol.writeFieldBegin("message", 1, TType.STRING);
            protocol.writeString("Unknown method " + message.name);
            protocol.writeFieldEnd();
            protocol.writeFieldBegin("type", 2, TType.I32);
            protocol.writeI32(1);
            protocol.writeFieldEnd();
        } else {
            protocol.writeFieldBegin("success", 0, TType.STRUCT);
            reply.adapter.write(protocol, reply.value);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldStop();
        protocol.writeStructEnd();
        protocol.writeMessageEnd();
        protocol.flush();
        return out.readByteArray();
    }

    private int signIn(Exchange exchange) {
        String action = exchange.query.get("action");
        String user = null;
        if ("login".equals(action)) {
            String username = exchange.query.get("username");
            user = username != null && exchange.query.getOrDefault("password", "").equals(USERS.get(username)) ? username : null;
            if (user != null) {
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.put(refreshToken, user);
                exchange.setResponseHeader("X-PC-UPDATE-REFRESH-TOKEN", refreshToken);
            }
        } else if ("refresh".equals(action)) {
            user = refreshTokens.get(exchange.query.getOrDefault("refresh_token", ""));
        }
        if (user == null) {
            return 403;
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        exchange.setResponseHeader("X-PC-UPDATE-SESSID", sessionId);
        return 200;
    }

    private static Map<String, String> headers(HttpExchange ex) {
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        return headers;
    }

    /**
     * Answers the request. It is recorded here, once its handler has run and before the app can
     * read the answer, so that a test that sees it in requests() sees what the handler stored.
     */
    private void respond(HttpExchange ex, int code, byte[] body, Exchange exchange) throws IOException {
        requests.add(new RecordedRequest(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), headers(ex)));
        extraHeaders.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (exchange != null) {
            exchange.responseHeaders.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int at = pair.indexOf('=');
            String key = at < 0 ? pair : pair.substring(0, at);
            String value = at < 0 ? "" : pair.substring(at + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Reads the arguments struct of a call: field id to value, structs through the adapter given
     * for their id.
     */
    public static Map<Integer, Object> readArgs(Protocol protocol, Map<Integer, Adapter<?, ?>> adapters) throws IOException {
        Map<Integer, Object> args = new HashMap<>();
        protocol.readStructBegin();
        while (true) {
            FieldMetadata field = protocol.readFieldBegin();
            if (field.typeId == TType.STOP) {
                break;
            }
            Adapter<?, ?> adapter = adapters.get((int) field.fieldId);
            if (field.typeId == TType.STRUCT && adapter != null) {
                args.put((int) field.fieldId, adapter.read(protocol));
            } else if (field.typeId == TType.STRING) {
                args.put((int) field.fieldId, protocol.readString());
            } else if (field.typeId == TType.I32) {
                args.put((int) field.fieldId, protocol.readI32());
            } else if (field.typeId == TType.I64) {
                args.put((int) field.fieldId, protocol.readI64());
            } else if (field.typeId == TType.BOOL) {
                args.put((int) field.fieldId, protocol.readBool());
            } else {
                ProtocolUtil.skip(protocol, field.typeId);
            }
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
        return args;
    }

    /** The one struct argument (field 1) of a call. */
    @SuppressWarnings("unchecked")
    public static <T> T readRequest(Protocol protocol, Adapter<T, ?> adapter) throws IOException {
        return (T) readArgs(protocol, Collections.singletonMap(1, adapter)).get(1);
    }
}
