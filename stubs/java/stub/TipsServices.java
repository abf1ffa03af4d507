/*
 * A plain stand-in of the SDK server's tips service (msg.tips.list) for local runs and tests. It
 * holds tips per game id (game id 0: the tips of any game that has none of its own), seeded from
 * stubs/tips.json, and answers each request with the tips of the request's game, their start and
 * end times computed from the request time ("startIn"/"endIn" seconds); a contentUrl that starts
 * with "/" is a page of this stand-in: GET <base>/tips/<name> answers a plain HTML page with the
 * content of the held tip whose contentUrl is /tips/<name>, or 404.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class TipsServices {

    private static final String[] COPIED_KEYS = { "msgId", "content", "contentUrl", "displayTime", "priority",
            "msgRate", "msgType" };

    private final Map<Integer, JSONArray> tipsByGame = new HashMap<Integer, JSONArray>();

    private String baseUrl;

    public static void install(SdkServerStub server) {
        final TipsServices tips = new TipsServices();
        tips.baseUrl = server.getBaseUrl();
        tips.load("/stubs/tips.json");
        server.putComponent(tips);
        server.register("msg.tips.list", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return tips.list(request);
            }
        });
        server.registerPath("/tips/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                tips.servePage(exchange);
            }
        });
    }

    /** Replaces the tips held for a game: each {msgId, content, contentUrl, displayTime, priority, msgRate, msgType, startIn, endIn}. */
    public synchronized void put(int gameId, JSONArray tips) {
        tipsByGame.put(gameId, tips);
    }

    private void load(String resource) {
        JSONObject seed = SdkServerStub.readSeed(resource);
        try {
            for (Iterator<?> it = seed.keys(); it.hasNext();) {
                String gameId = (String) it.next();
                put(Integer.parseInt(gameId), seed.getJSONArray(gameId));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed " + resource, e);
        }
    }

    private synchronized JSONObject list(JSONObject request) throws SdkServerStub.Failure {
        JSONObject game = request.optJSONObject("game");
        int gameId = game == null ? 0 : game.optInt("gameId", 0);
        JSONArray held = tipsByGame.containsKey(gameId) ? tipsByGame.get(gameId) : tipsByGame.get(0);
        long now = System.currentTimeMillis();
        JSONArray msgs = new JSONArray();
        try {
            for (int i = 0; held != null && i < held.length(); i++) {
                JSONObject tip = held.getJSONObject(i);
                JSONObject msg = new JSONObject();
                for (String key : COPIED_KEYS) {
                    if (tip.has(key)) {
                        msg.put(key, tip.get(key));
                    }
                }
                if (msg.optString("contentUrl").startsWith("/")) {
                    msg.put("contentUrl", baseUrl + msg.getString("contentUrl"));
                }
                msg.put("gameId", gameId);
                msg.put("startTime", now + tip.optLong("startIn", 0) * 1000);
                msg.put("endTime", now + tip.optLong("endIn", 3600) * 1000);
                msgs.put(msg);
            }
            return new JSONObject().put("msgs", msgs);
        } catch (JSONException e) {
            throw new SdkServerStub.Failure(-2, "bad tip: " + e.getMessage());
        }
    }

    /** The content of the held tip whose contentUrl is this path, or null. */
    private synchronized String contentOf(String path) {
        for (JSONArray held : tipsByGame.values()) {
            for (int i = 0; i < held.length(); i++) {
                JSONObject tip = held.optJSONObject(i);
                if (tip != null && path.equals(tip.optString("contentUrl"))) {
                    return tip.optString("content");
                }
            }
        }
        return null;
    }

    private void servePage(HttpExchange exchange) throws IOException {
        try {
            String content = contentOf(exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod())) {
                SdkServerStub.reply(exchange, 405, new byte[0]);
            } else if (content == null) {
                SdkServerStub.reply(exchange, 404, new byte[0]);
            } else {
                String text = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                SdkServerStub.replyHtml(exchange, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Tip</title></head>"
                        + "<body><p>" + text + "</p></body></html>");
            }
        } finally {
            exchange.close();
        }
    }
}
