/*
 * A plain stand-in of the SDK server's config service (system.config) for local runs and tests.
 * Its answer is built from the request and from this object's own settings: the host of every
 * scope and the msg URL are the stand-in's own address, the si is a fresh one for each request
 * (numbered, with the requesting game id). The settings can be changed by a test before the SDK
 * asks.
 */
package stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigServices {

    /** The scopes the SDK's services are addressed by (the part of a service name before the dot). */
    public static final String[] SCOPES = {"ucid", "system", "si", "update", "paycenter", "msg"};

    /** Log settings: upload size limit, upload switch (0 = off) and level. */
    public volatile int logSize = 10;
    public volatile int logUpload = 1;
    public volatile int logLevel = 3;
    /** App-cache policy (1 clears the web view cache). */
    public volatile int appCache = 0;
    /** Tips timings in seconds. */
    public volatile int firstTipsDisplayTime = 20;
    public volatile int tipsInfoInterval = 600;
    public volatile int tipsShowBlankPeriod = 120;
    /** API call limit: period in seconds, calls per period. */
    public volatile int apiLimitPeriod = 60;
    public volatile int apiLimitCount = 5;
    /** Extra trust domains; the stand-in's own host is always first. */
    public final List<String> trustDomains = Collections.synchronizedList(new ArrayList<String>());

    private final SdkServerStub server;
    private final AtomicInteger siCounter = new AtomicInteger();
    private final List<String> issuedSis = Collections.synchronizedList(new ArrayList<String>());

    private ConfigServices(SdkServerStub server) {
        this.server = server;
    }

    public static void install(final SdkServerStub server) {
        final ConfigServices config = new ConfigServices(server);
        server.putComponent(config);
        server.register("system.config", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return config.systemConfig(request);
            }
        });
    }

    /** Whether this si was handed out by system.config. */
    public boolean isIssuedSi(String si) {
        return si != null && issuedSis.contains(si);
    }

    /** The si handed out last, or null. */
    public String lastIssuedSi() {
        synchronized (issuedSis) {
            return issuedSis.isEmpty() ? null : issuedSis.get(issuedSis.size() - 1);
        }
    }

    /** The host URL the stand-in gives for a scope. */
    public String hostUrl(String scope) {
        return server.getBaseUrl() + "/cs/" + scope + "/";
    }

    /** The msg (tips) URL the stand-in gives. */
    public String msgUrl() {
        return server.getBaseUrl() + "/cs/msg/";
    }

    private JSONObject systemConfig(JSONObject request) throws SdkServerStub.Failure {
        JSONObject game = request.optJSONObject("game");
        String si = "si" + siCounter.incrementAndGet() + "-" + Long.toHexString(System.nanoTime())
                + "-g" + (game != null ? game.optInt("gameId") : 0);
        issuedSis.add(si);
        try {
            JSONObject clientConfig = new JSONObject();
            clientConfig.put("apiLimitPeriod", String.valueOf(apiLimitPeriod));
            clientConfig.put("apiLimitCount", String.valueOf(apiLimitCount));
            clientConfig.put("msg", msgUrl());
            clientConfig.put("firstTipsDispalyTime", String.valueOf(firstTipsDisplayTime));
            clientConfig.put("getTipsInfoTime", String.valueOf(tipsInfoInterval));
            clientConfig.put("tipsShowBlankPeriod", String.valueOf(tipsShowBlankPeriod));

            JSONArray trust = new JSONArray();
            trust.put("127.0.0.1");
            synchronized (trustDomains) {
                for (String d : trustDomains) {
                    trust.put(d);
                }
            }
            JSONObject log = new JSONObject();
            log.put("size", logSize);
            log.put("upload", logUpload);
            log.put("level", logLevel);

            JSONObject data = new JSONObject();
            data.put("si", si);
            data.put("host", hosts());
            data.put("trustDomain", trust);
            data.put("log", log);
            data.put("appCache", appCache);
            data.put("updateFreq", server.getUpdateFreq());
            data.put("clientConfig", clientConfig);
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray hosts() throws JSONException {
        JSONArray arr = new JSONArray();
        for (String scope : SCOPES) {
            JSONObject h = new JSONObject();
            h.put("scope", scope);
            h.put("url", hostUrl(scope));
            arr.put(h);
        }
        return arr;
    }
}
