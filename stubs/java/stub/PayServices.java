/*
 * A plain stand-in of the SDK server's VIP and top-up services (ucid.vip.isVip, ucid.vip.info,
 * paycenter.upoint.autoLogin) for local runs and tests. It holds the VIP records of accounts by
 * account name (seeded from stubs/vip.json: grade and validity dates), the privilege catalogue
 * (each privilege is enjoyed from a grade up while the VIP is valid), and the game servers that
 * have a top-up page. The VIP services find the account from the request's sid through
 * AccountServices (an unknown or expired sid gets the relogin code 11); the top-up service takes
 * the account last signed in from the requesting client (its si) and answers the URL of a page
 * that this stand-in serves under /upoint/, or an empty URL for a server without a page.
 */
package stub;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayServices {

    public static final int CODE_NOT_SIGNED_IN = 11;

    private static class Vip {
        int grade;
        String validFrom;
        String validTo;
    }

    private final SdkServerStub server;
    private final Map<String, Vip> vips = new HashMap<String, Vip>();
    private final Map<String, Integer> privileges = new LinkedHashMap<String, Integer>();
    private final Set<Integer> pageServers = new HashSet<Integer>();
    private final Map<String, String> pages = new HashMap<String, String>();

    private PayServices(SdkServerStub server) {
        this.server = server;
    }

    public static void install(SdkServerStub server) {
        final PayServices pay = new PayServices(server);
        pay.load("/stubs/vip.json");
        server.putComponent(pay);
        server.register("ucid.vip.isVip", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return pay.isVip(request);
            }
        });
        server.register("ucid.vip.info", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return pay.vipInfo(request);
            }
        });
        server.register("paycenter.upoint.autoLogin", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return pay.autoLogin(request);
            }
        });
        server.registerPath("/upoint/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                pay.servePage(exchange);
            }
        });
    }

    /** Sets (or replaces) the VIP record of an account; dates are yyyy-MM-dd. */
    public synchronized void setVip(String account, int grade, String validFrom, String validTo) {
        Vip v = new Vip();
        v.grade = grade;
        v.validFrom = validFrom;
        v.validTo = validTo;
        vips.put(account, v);
    }

    /** Adds or removes the top-up page of a game server. */
    public synchronized void setPageServer(int serverId, boolean hasPage) {
        if (hasPage) {
            pageServers.add(serverId);
        } else {
            pageServers.remove(serverId);
        }
    }

    synchronized JSONObject isVip(JSONObject request) throws SdkServerStub.Failure {
        JSONObject out = new JSONObject();
        put(out, "status", active(vips.get(accountOfSid(request))) ? 1 : 0);
        return out;
    }

    synchronized JSONObject vipInfo(JSONObject request) throws SdkServerStub.Failure {
        Vip v = vips.get(accountOfSid(request));
        boolean active = active(v);
        JSONObject out = new JSONObject();
        put(out, "status", active ? 1 : 0);
        if (v != null) {
            JSONObject cmb = new JSONObject();
            put(cmb, "grade", v.grade);
            put(cmb, "validFrom", v.validFrom);
            put(cmb, "validTo", v.validTo);
            put(out, "cmbInfo", cmb);
        }
        JSONArray privs = new JSONArray();
        for (Map.Entry<String, Integer> p : privileges.entrySet()) {
            JSONObject o = new JSONObject();
            put(o, "pId", p.getKey());
            put(o, "enjoy", active && v.grade >= p.getValue() ? 1 : 0);
            privs.put(o);
        }
        put(out, "privs", privs);
        return out;
    }

    synchronized JSONObject autoLogin(JSONObject request) throws SdkServerStub.Failure {
        AccountServices accounts = server.component(AccountServices.class);
        JSONArray uids = accounts.ucidHistory(request).optJSONArray("uids");
        if (uids == null || uids.length() == 0) {
            throw new SdkServerStub.Failure(CODE_NOT_SIGNED_IN, "请先登录");
        }
        String account = accounts.accountForUcid(Integer.parseInt(uids.optJSONObject(0).optString("ucid")));
        JSONObject data = request.optJSONObject("data");
        int serverId = data == null ? 0 : data.optInt("serverId");
        String url = "";
        if (pageServers.contains(serverId)) {
            String token = UUID.randomUUID().toString().replace("-", "");
            pages.put(token, account + "|" + serverId + "|" + (data == null ? "" : data.optString("upayPage")));
            url = server.getBaseUrl() + "/upoint/" + token;
        }
        JSONObject out = new JSONObject();
        put(out, "url", url);
        return out;
    }

    private void servePage(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestURI().getPath().substring("/upoint/".length());
        String page;
        synchronized (this) {
            page = pages.get(token);
        }
        SdkServerStub.replyHtml(exchange, page == null ? 404 : 200, page == null ? "no such page"
                : "<html><body>U点充值 " + page.replace("|", " / ") + "</body></html>");
    }

    private String accountOfSid(JSONObject request) throws SdkServerStub.Failure {
        AccountServices accounts = server.component(AccountServices.class);
        JSONObject data = request.optJSONObject("data");
        Integer ucid = accounts.ucidForSid(data == null ? null : data.optString("sid"));
        if (ucid == null) {
            throw new SdkServerStub.Failure(CODE_NOT_SIGNED_IN, "sid已失效，请重新登录");
        }
        return accounts.accountForUcid(ucid);
    }

    /** Valid today (the dates are inclusive). */
    private static boolean active(Vip v) {
        if (v == null) {
            return false;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return today.compareTo(v.validFrom) >= 0 && today.compareTo(v.validTo) <= 0;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(String resource) {
        JSONObject seed = SdkServerStub.readSeed(resource);
        try {
            JSONArray list = seed.optJSONArray("vips");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                setVip(o.getString("account"), o.getInt("grade"), o.getString("validFrom"), o.getString("validTo"));
            }
            list = seed.optJSONArray("privileges");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                privileges.put(o.getString("pId"), o.getInt("grade"));
            }
            list = seed.optJSONArray("pageServers");
            for (int i = 0; list != null && i < list.length(); i++) {
                pageServers.add(list.getInt(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed " + resource, e);
        }
    }
}
