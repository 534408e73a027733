/*
 * Stand-in for the app's game servers (test scope, not shipped): one plain socket.io 1.x + HTTP server on
 * 127.0.0.1, built on netty-socketio. It has no game logic of its own: it answers acknowledged events and
 * HTTP requests from a data file that the run gives it, emits the events that the data file scripts,
 * lets a test emit any event, and records what the app sent. Data file format: README, "Stand-in server".
 */
package com.cyreto.android3.server;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.corundumstudio.socketio.protocol.Event;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.corundumstudio.socketio.scheduler.CancelableScheduler;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    /** The namespaces the app's socketSetup URLs name (the URL path is the namespace). */
    public static final List<String> NAMESPACES = List.of(
            "/homepage", "/game", "/calendar", "/leaderboard", "/profile", "/store", "/survey", "/singleplay");

    private static final ObjectMapper JSON = new ObjectMapper();

    private volatile Map<String, Object> data = Map.of();
    private final Map<String, Integer> turns = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> queries = new ConcurrentHashMap<>();
    private final Set<String> listening = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService timer;
    private SocketIOServer server;
    private int port;

    public StandInServer(String dataJson) {
        data(dataJson);
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public StandInServer start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
        }
        this.port = port;
        listening.clear();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-timer");
            t.setDaemon(true);
            return t;
        });
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.setAckMode(AckMode.MANUAL);
        // Polling only: at a websocket upgrade this server answers the pending poll once, and a poll the client
        // opens after that answer is left waiting, holding the client's emits until the next ping.
        config.setTransports(Transport.POLLING);
        config.setHttpCompression(false);
        config.setWebsocketCompression(false);
        config.setJsonSupport(new AnyEventJson());
        server = new SocketIOServer(config);
        stopDefaultPipeline(server);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "standInHttp", new HttpHandler());
            }
        });
        addNamespaces();
        server.start();
        return this;
    }

    /** The default pipeline that setPipelineFactory replaces never runs: stop its timer, or Netty reports a leak. */
    private static void stopDefaultPipeline(SocketIOServer server) {
        try {
            Field pipeline = SocketIOServer.class.getDeclaredField("pipelineFactory");
            Field scheduler = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            pipeline.setAccessible(true);
            scheduler.setAccessible(true);
            ((CancelableScheduler) scheduler.get(pipeline.get(server))).shutdown();
        } catch (ReflectiveOperationException e) {
            // only a log message is at stake
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        if (server != null) server.stop();
        if (timer != null) timer.shutdownNow();
        server = null;
        port = 0;
    }

    /** Replaces the data (JSON text) and forgets what was recorded and which replies were used. */
    @SuppressWarnings("unchecked")
    public synchronized void data(String dataJson) {
        try {
            data = JSON.readValue(dataJson, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad stand-in data: " + e.getMessage(), e);
        }
        turns.clear();
        received.clear();
        queries.clear();
        if (server != null) addNamespaces();
    }

    /** Emits an event with its payloads to every client of the namespace. */
    public void emit(String namespace, String event, Object... payload) {
        Object[] args = new Object[payload.length];
        for (int i = 0; i < args.length; i++) args[i] = plain(payload[i]);
        SocketIONamespace ns = server.getNamespace(namespace);
        if (ns != null) ns.getBroadcastOperations().sendEvent(event, args);
    }

    /** What clients sent with this event, one JSON array text of the event's arguments per emit, in order. */
    public List<String> received(String namespace, String event) {
        return new ArrayList<>(received.getOrDefault(namespace + " " + event, List.of()));
    }

    /** Bodies of the HTTP requests to this path ("" for a GET), in order. */
    public List<String> requests(String path) {
        return received("http", path);
    }

    /** The push messages the app posted (POST /push), JSON texts in order. */
    public List<String> pushes() {
        return requests("/push");
    }

    /** The connect query parameters of each client that joined the namespace, in order. */
    public List<Map<String, String>> queries(String namespace) {
        return new ArrayList<>(queries.getOrDefault(namespace, List.of()));
    }

    private void addNamespaces() {
        List<String> names = new ArrayList<>(NAMESPACES);
        for (String key : data.keySet()) if (key.startsWith("/")) names.add(key);
        for (String name : names) {
            if (server.getNamespace(name) != null) continue;
            SocketIONamespace ns = server.addNamespace(name);
            ns.addConnectListener(client -> onConnect(name, client));
        }
    }

    private void onConnect(String namespace, SocketIOClient client) {
        Map<String, String> query = new LinkedHashMap<>();
        client.getHandshakeData().getUrlParams().forEach((k, v) -> query.put(k, v.isEmpty() ? "" : v.get(0)));
        queries.computeIfAbsent(namespace, k -> new CopyOnWriteArrayList<>()).add(query);
        script(client, section(namespace).get("onConnect"));
    }

    private void onEvent(SocketIOClient client, String event, List<Object> args, AckRequest ack) {
        String namespace = client.getNamespace().getName();
        String text = json(args);
        received.computeIfAbsent(namespace + " " + event, k -> new CopyOnWriteArrayList<>()).add(text);
        Map<String, Object> section = section(namespace);
        Map<?, ?> acks = section.get("acks") instanceof Map ? (Map<?, ?>) section.get("acks") : Map.of();
        if (ack.isAckRequested() && acks.containsKey(event)) {
            Object reply = acks.get(event);
            if (reply instanceof Map && ((Map<?, ?>) reply).get("$turns") instanceof List) {
                List<?> list = (List<?>) ((Map<?, ?>) reply).get("$turns");
                int turn = turns.merge(namespace + " " + event, 1, Integer::sum) - 1;
                reply = list.isEmpty() ? null : list.get(Math.min(turn, list.size() - 1));
            }
            ack.sendAckData(Collections.singletonList(reply));
        }
        Object on = section.get("on");
        if (on instanceof Map) script(client, ((Map<?, ?>) on).get(event));
    }

    /** Emits a script's steps to the client: [{"emit": name, "data": payload | "args": [..], "delay": ms}]. */
    private void script(SocketIOClient client, Object steps) {
        if (!(steps instanceof List)) return;
        for (Object step : (List<?>) steps) {
            Map<?, ?> s = (Map<?, ?>) step;
            String name = String.valueOf(s.get("emit"));
            Object[] args = s.get("args") instanceof List ? ((List<?>) s.get("args")).toArray()
                    : s.containsKey("data") ? new Object[]{s.get("data")} : new Object[0];
            long delay = s.get("delay") instanceof Number ? ((Number) s.get("delay")).longValue() : 0;
            timer.schedule(() -> client.sendEvent(name, args), delay, TimeUnit.MILLISECONDS);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String key) {
        Object s = data.get(key);
        return s instanceof Map ? (Map<String, Object>) s : Map.of();
    }

    /** A test's payload as Jackson writes it: org.json objects/arrays become maps/lists, strings stay strings. */
    private static Object plain(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean
                || o instanceof Map || o instanceof List) return o;
        if (o.getClass().getName().startsWith("org.json.")) {
            try {
                return JSON.readValue(o.toString(), Object.class);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return o.toString();
    }

    private static String json(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (IOException e) {
            return String.valueOf(o);
        }
    }

    /** Reads every event with its arguments as plain JSON values, and listens for each event name it meets. */
    private class AnyEventJson extends JacksonJsonSupport {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T readValue(String namespace, ByteBufInputStream src, Class<T> type) throws IOException {
            if (type != Event.class) return super.readValue(namespace, src, type);
            List<Object> list = JSON.readValue((java.io.InputStream) src, List.class);
            String name = String.valueOf(list.get(0));
            SocketIONamespace ns = server.getNamespace(namespace);
            if (ns != null && listening.add(namespace + " " + name)) {
                ns.addMultiTypeEventListener(name, (MultiTypeEventListener) (client, args, ack) ->
                        onEvent(client, name, ((MultiTypeArgs) args).getArgs(), ack), Object.class);
            }
            return (T) new Event(name, new ArrayList<>(list.subList(1, list.size())));
        }
    }

    /** Answers the plain HTTP requests (every path outside /socket.io/) from the data's "http" map. */
    private class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            String path = new QueryStringDecoder(req.uri()).path();
            String body = req.content().toString(StandardCharsets.UTF_8);
            ReferenceCountUtil.release(req);
            received.computeIfAbsent("http " + path, k -> new CopyOnWriteArrayList<>()).add(body);
            Map<?, ?> entry = httpEntry(path);
            int status = entry == null ? 404 : entry.get("status") instanceof Number
                    ? ((Number) entry.get("status")).intValue() : 200;
            Object value = entry == null ? "not found" : entry.get("body");
            String text = value instanceof String ? (String) value : json(value);
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                    Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, value instanceof String ? "text/plain" : "application/json");
            res.headers().set(HttpHeaderNames.CONTENT_LENGTH, res.content().readableBytes());
            res.headers().set(HttpHeaderNames.CONNECTION, "close");
            ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
        }

        /** The exact path, else the longest "prefix*" key that matches; POST /push is answered by default. */
        private Map<?, ?> httpEntry(String path) {
            Map<?, ?> http = section("http");
            if (http.get(path) instanceof Map) return (Map<?, ?>) http.get(path);
            Map<?, ?> best = null;
            int length = -1;
            for (Map.Entry<?, ?> e : http.entrySet()) {
                String key = String.valueOf(e.getKey());
                if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))
                        && key.length() > length && e.getValue() instanceof Map) {
                    best = (Map<?, ?>) e.getValue();
                    length = key.length();
                }
            }
            if (best == null && path.equals("/push")) best = Map.of("status", 200, "body", Map.of("success", 1));
            return best;
        }
    }
}
