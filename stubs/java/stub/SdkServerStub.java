/*
 * A plain stand-in of the SDK server (sign-in, billing, config, tips, logs, UI updates) for local
 * runs and tests: an HTTP server on 127.0.0.1 that reads each POST body with the project's own
 * wire codec (Md5Util / BytesChecker), dispatches on "service" and answers
 * {"id","state":{"code","msg","updateFreq"},"data"} encoded the same way ("data" is {} when a service
 * gives none, and on failures: the SDK's ConfigResponse needs the key). Every answer is computed
 * from the request and this stand-in's own state; the services are installed by StubServices.
 */
package stub;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.http.HostConfig;
import cn.uc.gamesdk.util.IoUtils;
import cn.uc.gamesdk.util.codec.BytesChecker;
import cn.uc.gamesdk.util.codec.Md5Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServerStub {

    /** A service: gets the whole decoded request JSON, returns the "data" of a success answer (state code 1). */
    public interface Service {
        Object handle(JSONObject request) throws Failure;
    }

    /** A failure answer: state.code = code, state.msg = msg, no data. */
    public static class Failure extends Exception {
        public final int code;

        public Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, JSONObject> lastRequests = new ConcurrentHashMap<String, JSONObject>();
    private volatile int updateFreq = 24;

    private SdkServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 (port 0 = a free one) and installs every service listed in StubServices. */
    public static SdkServerStub start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final SdkServerStub stub = new SdkServerStub(http);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                stub.serve(exchange);
            }
        });
        http.setExecutor(stub.executor);
        StubServices.installAll(stub);
        http.start();
        return stub;
    }

    public void register(String service, Service s) {
        services.put(service, s);
    }

    /** Raw HTTP paths (file downloads etc.); "/" stays the service endpoint. */
    public void registerPath(String path, HttpHandler h) {
        server.createContext(path, h);
    }

    public <T> T component(Class<T> type) {
        return type.cast(components.get(type));
    }

    public void putComponent(Object c) {
        components.put(c.getClass(), c);
    }

    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://" + getAddress();
    }

    public int getUpdateFreq() {
        return updateFreq;
    }

    public void setUpdateFreq(int hours) {
        updateFreq = hours;
    }

    /** The services called so far, in order. */
    public List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    /** The last decoded request of a service, or null if it was not called. */
    public JSONObject lastRequest(String service) {
        return lastRequests.get(service);
    }

    /** The debug setting that points the SDK at this stand-in; scope hosts of an earlier stand-in are dropped. */
    public void pointSdkHere() {
        AppContext.isDebugMode = true;
        HostConfig.setDomain(getAddress());
        HostConfig.clearScopeHostCache();
    }

    /** The seed data file of a service group (under stubs/data, on the test classpath as /stubs/...), parsed; {} when there is none. */
    static JSONObject readSeed(String resource) {
        InputStream in = SdkServerStub.class.getResourceAsStream(resource);
        if (in == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(IoUtils.readString(in));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed " + resource, e);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new byte[0]);
                return;
            }
            byte[] body = IoUtils.readBytes(exchange.getRequestBody());
            if (!BytesChecker.isValid(body)) {
                reply(exchange, 400, new byte[0]);
                return;
            }
            Object answer = answer(Md5Util.decode(body));
            reply(exchange, 200, answer instanceof byte[] ? (byte[]) answer : Md5Util.encode(answer.toString()));
        } finally {
            exchange.close();
        }
    }

    /** The answer JSON for one decoded request body, or the raw bytes a service returns (a file download). */
    private Object answer(String requestText) {
        JSONObject answer = new JSONObject();
        int code;
        String msg;
        Object data = null;
        long id = 0;
        try {
            JSONObject request = new JSONObject(requestText);
            id = request.optLong("id");
            String name = request.optString("service");
            calls.add(name);
            lastRequests.put(name, request);
            Service service = services.get(name);
            if (service == null) {
                code = -2;
                msg = "unknown service: " + name;
            } else {
                try {
                    data = service.handle(request);
                    if (data instanceof byte[]) {
                        return data;
                    }
                    code = 1;
                    msg = "ok";
                } catch (Failure f) {
                    code = f.code;
                    msg = f.getMessage();
                }
            }
        } catch (JSONException e) {
            code = -2;
            msg = "bad request: " + e.getMessage();
        } catch (RuntimeException e) {
            code = -1;
            msg = "server error: " + e;
        }
        try {
            JSONObject state = new JSONObject();
            state.put("code", code);
            state.put("msg", msg);
            state.put("updateFreq", updateFreq);
            answer.put("id", id);
            answer.put("state", state);
            answer.put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    /** A text/html (UTF-8) answer: the stand-in's pages. */
    static void replyHtml(HttpExchange exchange, int status, String html) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        reply(exchange, status, html.getBytes("UTF-8"));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
