/*
 * A plain stand-in of the SDK server's account services (ucid.user.login, ucid.user.register,
 * ucid.bind.verify, ucid.user.refreshLogin, ucid.user.changePassword, ucid.user.ucidHistory,
 * ucid.user.verifyAlpha) for local runs and tests. It holds accounts (seeded from
 * stubs/accounts.json, more made by register and by binding a game account), the sids it issued
 * with their expiry, the ucids that signed in per client si (the "phone"), and the game's own
 * accounts, whose check (checkGameAccount) hands out the game sids that ucid.bind.verify takes.
 * Failure codes: 11 unknown or expired sid, 100 unknown account, 101 refused account, 102 wrong
 * password, 103 account taken, 104 bad input, 105 bad alpha code.
 */
package stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class AccountServices {

    public static final int CODE_INVALID_SID = 11;
    public static final int CODE_NO_ACCOUNT = 100;
    public static final int CODE_REFUSED = 101;
    public static final int CODE_WRONG_PASSWORD = 102;
    public static final int CODE_ACCOUNT_TAKEN = 103;
    public static final int CODE_BAD_INPUT = 104;
    public static final int CODE_BAD_ALPHA = 105;

    /** Lifetime of an issued sid in seconds (sent as "timeout"). */
    public volatile int sidTimeout = 3600;
    /** Closed test: sign-ins answer isAlpha 1 until the account has verified an alpha code. */
    public volatile boolean alphaRequired = false;

    private static class Account {
        int ucid;
        String name;
        String password;
        boolean randomPassword;
        boolean refused;
        boolean alphaVerified;
        String nickName;
    }

    private static class Session {
        final String owner;
        final long expires;

        Session(String owner, long expires) {
            this.owner = owner;
            this.expires = expires;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byName = new HashMap<String, Account>();
    private final Map<Integer, Account> byUcid = new HashMap<Integer, Account>();
    private final Map<String, Session> sids = new HashMap<String, Session>();
    private final Map<String, String> gameUsers = new HashMap<String, String>();
    private final Map<String, Session> gameSids = new HashMap<String, Session>();
    private final Map<String, Integer> boundUcids = new HashMap<String, Integer>();
    private final Map<String, List<Integer>> devices = new HashMap<String, List<Integer>>();
    private final Set<String> alphaCodes = new HashSet<String>();
    private String gameName = "";
    private int nextUcid = 300001;

    public static void install(SdkServerStub server) {
        final AccountServices accounts = new AccountServices();
        accounts.load("/stubs/accounts.json");
        server.putComponent(accounts);
        server.register("ucid.user.login", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return accounts.login(request);
            }
        });
        server.register("ucid.user.register", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return accounts.register(request);
            }
        });
        server.register("ucid.bind.verify", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return accounts.bindVerify(request);
            }
        });
        server.register("ucid.user.refreshLogin", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return accounts.refreshLogin(request);
            }
        });
        server.register("ucid.user.changePassword", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return accounts.changePassword(request);
            }
        });
        server.register("ucid.user.ucidHistory", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return accounts.ucidHistory(request);
            }
        });
        server.register("ucid.user.verifyAlpha", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return accounts.verifyAlpha(request);
            }
        });
    }

    // ---- lookups for the other service groups and for tests ----

    /** The ucid signed in with this sid, or null when the sid is unknown or expired. */
    public synchronized Integer ucidForSid(String sid) {
        Account a = accountOfSid(sid);
        return a == null ? null : a.ucid;
    }

    /** The account name of a ucid (its ucid as text when it has no name), or null for an unknown ucid. */
    public synchronized String accountForUcid(int ucid) {
        Account a = byUcid.get(ucid);
        if (a == null) {
            return null;
        }
        return a.name.length() > 0 ? a.name : String.valueOf(a.ucid);
    }

    /** Signs an account in without the SDK: a new sid, or null for a wrong account or password. */
    public synchronized String signIn(String account, String password) {
        Account a = find(account);
        if (a == null || a.refused || !a.password.equals(password)) {
            return null;
        }
        return issueSid(a);
    }

    /** The game's own account check (what a game's IGameUserLogin calls): a game sid, or null for a wrong account or password. */
    public synchronized String checkGameAccount(String account, String password) {
        String held = gameUsers.get(account);
        if (held == null || !held.equals(password)) {
            return null;
        }
        String sid = "gsid-" + token();
        gameSids.put(sid, new Session(account, System.currentTimeMillis() + sidTimeout * 1000L));
        return sid;
    }

    // ---- services ----

    synchronized JSONObject login(JSONObject request) throws SdkServerStub.Failure {
        JSONObject data = data(request);
        Account a = find(data.optString("account"));
        if (a == null) {
            throw new SdkServerStub.Failure(CODE_NO_ACCOUNT, "账号不存在");
        }
        if (a.refused) {
            throw new SdkServerStub.Failure(CODE_REFUSED, "该账号已被禁止登录");
        }
        if (!a.password.equals(data.optString("password"))) {
            throw new SdkServerStub.Failure(CODE_WRONG_PASSWORD, "账号或密码错误");
        }
        return signedIn(a, request);
    }

    synchronized JSONObject register(JSONObject request) throws SdkServerStub.Failure {
        JSONObject data = data(request);
        String name = data.optString("account");
        String password = data.optString("password");
        if (password.length() < 6) {
            throw new SdkServerStub.Failure(CODE_BAD_INPUT, "密码至少6位");
        }
        if (name.matches("[0-9]+")) {
            throw new SdkServerStub.Failure(CODE_BAD_INPUT, "账号不能全是数字");
        }
        if (byName.containsKey(name)) {
            throw new SdkServerStub.Failure(CODE_ACCOUNT_TAKEN, "账号已被注册");
        }
        Account a = create(name, password, name);
        return signedIn(a, request);
    }

    synchronized JSONObject bindVerify(JSONObject request) throws SdkServerStub.Failure {
        Session game = live(gameSids, data(request).optString("sid"));
        if (game == null) {
            throw new SdkServerStub.Failure(CODE_INVALID_SID, "游戏sid无效");
        }
        Integer ucid = boundUcids.get(game.owner);
        Account a;
        if (ucid == null) {
            // first sign-in of this game account: a ucid with a random password is bound to it
            a = create("", token().substring(0, 12), game.owner);
            a.randomPassword = true;
            boundUcids.put(game.owner, a.ucid);
        } else {
            a = byUcid.get(ucid);
        }
        if (a.refused) {
            throw new SdkServerStub.Failure(CODE_REFUSED, "该账号已被禁止登录");
        }
        JSONObject out = signedIn(a, request);
        put(out, "password", a.randomPassword ? a.password : "");
        return out;
    }

    synchronized JSONObject refreshLogin(JSONObject request) throws SdkServerStub.Failure {
        String sid = data(request).optString("sid");
        Account a = accountOfSid(sid);
        if (a == null) {
            throw new SdkServerStub.Failure(CODE_INVALID_SID, "sid已失效");
        }
        sids.remove(sid);
        return sidAnswer(issueSid(a));
    }

    synchronized JSONObject changePassword(JSONObject request) throws SdkServerStub.Failure {
        JSONObject data = data(request);
        Account a = accountOfSid(data.optString("sid"));
        if (a == null) {
            throw new SdkServerStub.Failure(CODE_INVALID_SID, "sid已失效，请重新登录");
        }
        if (!a.password.equals(data.optString("oldPassword"))) {
            throw new SdkServerStub.Failure(CODE_WRONG_PASSWORD, "原密码错误");
        }
        String newPassword = data.optString("newPassword");
        if (newPassword.length() < 6) {
            throw new SdkServerStub.Failure(CODE_BAD_INPUT, "密码至少6位");
        }
        a.password = newPassword;
        a.randomPassword = false;
        // the other sessions of the account end with the old password
        for (Iterator<Session> it = sids.values().iterator(); it.hasNext();) {
            if (it.next().owner.equals(String.valueOf(a.ucid))) {
                it.remove();
            }
        }
        return sidAnswer(issueSid(a));
    }

    synchronized JSONObject ucidHistory(JSONObject request) {
        List<Integer> ucids = devices.get(deviceOf(request));
        JSONArray uids = new JSONArray();
        for (int i = 0; ucids != null && i < ucids.size(); i++) {
            Account a = byUcid.get(ucids.get(i));
            JSONObject uid = new JSONObject();
            put(uid, "ucid", String.valueOf(a.ucid));
            put(uid, "password", a.randomPassword ? a.password : "");
            uids.put(uid);
        }
        JSONObject out = new JSONObject();
        put(out, "uids", uids);
        return out;
    }

    synchronized Object verifyAlpha(JSONObject request) throws SdkServerStub.Failure {
        JSONObject data = data(request);
        Account a = accountOfSid(data.optString("sid"));
        if (a == null) {
            throw new SdkServerStub.Failure(CODE_INVALID_SID, "sid已失效，请重新登录");
        }
        if (!alphaCodes.contains(data.optString("alphaCode").trim())) {
            throw new SdkServerStub.Failure(CODE_BAD_ALPHA, "内测码无效");
        }
        a.alphaVerified = true;
        return null;
    }

    // ---- state ----

    private JSONObject signedIn(Account a, JSONObject request) {
        String device = deviceOf(request);
        List<Integer> ucids = devices.get(device);
        if (ucids == null) {
            ucids = new ArrayList<Integer>();
            devices.put(device, ucids);
        }
        ucids.remove(Integer.valueOf(a.ucid));
        ucids.add(0, a.ucid);

        JSONObject out = sidAnswer(issueSid(a));
        put(out, "ucid", a.ucid);
        put(out, "nickName", a.nickName);
        put(out, "gameName", gameName);
        put(out, "isAlpha", alphaRequired && !a.alphaVerified ? 1 : 0);
        return out;
    }

    private JSONObject sidAnswer(String sid) {
        JSONObject out = new JSONObject();
        put(out, "sid", sid);
        put(out, "timeout", sidTimeout);
        return out;
    }

    private String issueSid(Account a) {
        String sid = "sid-" + token();
        sids.put(sid, new Session(String.valueOf(a.ucid), System.currentTimeMillis() + sidTimeout * 1000L));
        return sid;
    }

    private Account accountOfSid(String sid) {
        Session s = live(sids, sid);
        return s == null ? null : byUcid.get(Integer.valueOf(s.owner));
    }

    private static Session live(Map<String, Session> sessions, String sid) {
        Session s = sessions.get(sid);
        if (s != null && s.expires <= System.currentTimeMillis()) {
            sessions.remove(sid);
            return null;
        }
        return s;
    }

    /** By name, or by ucid for a number (the SDK signs in by ucid after register and binding). */
    private Account find(String account) {
        Account a = byName.get(account);
        if (a == null && account != null && account.matches("[0-9]{1,9}")) {
            a = byUcid.get(Integer.valueOf(account));
        }
        return a;
    }

    private Account create(String name, String password, String nickName) {
        Account a = new Account();
        a.ucid = nextUcid++;
        a.name = name;
        a.password = password;
        a.nickName = nickName.length() > 0 ? nickName : String.valueOf(a.ucid);
        byUcid.put(a.ucid, a);
        if (name.length() > 0) {
            byName.put(name, a);
        }
        return a;
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    private static JSONObject data(JSONObject request) {
        JSONObject data = request.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** The phone a request comes from: the si of its client params. */
    private static String deviceOf(JSONObject request) {
        JSONObject client = request.optJSONObject("client");
        return client == null ? "" : client.optString("si");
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
            gameName = seed.optString("gameName");
            JSONArray codes = seed.optJSONArray("alphaCodes");
            for (int i = 0; codes != null && i < codes.length(); i++) {
                alphaCodes.add(codes.getString(i));
            }
            JSONArray list = seed.optJSONArray("accounts");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Account a = create(o.getString("account"), o.getString("password"), o.optString("nickName"));
                a.refused = o.optBoolean("refused");
            }
            list = seed.optJSONArray("gameUsers");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                gameUsers.put(o.getString("account"), o.getString("password"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed " + resource, e);
        }
    }
}
