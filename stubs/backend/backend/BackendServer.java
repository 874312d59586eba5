/*
 * Stand-in for the app's backend: the server behind Constants.APP_API_ENDPOINT_URL, which cannot
 * be reached here. It answers the 30 calls of Networking/Repository.java on 127.0.0.1 from the
 * data in seed.json beside it; every change lives as long as the server.
 * It sends no mail: new PINs and new passwords are printed to stdout instead.
 *
 * Run alone: java -cp stubs/backend:<gson jar> backend.BackendServer [port] [--time "yyyy-MM-dd HH:mm:ss"]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /** USER keys copied as stored on the seed user; the others are derived in userJson. */
    private static final String[] USER_KEYS = {"expireDate", "expireDateRequired", "userId", "orgId",
            "selectCheckupHintFlag", "salutation", "prename", "name", "tagContent", "licenseNo", "userIdEncrypted",
            "email", "videoIdentService", "passwordChanged", "selfCheckPer", "assignmentByChecker",
            "visualCheckByChecker", "androidRootAllowed", "checkupAlwaysAllowed", "tagOrdered", "tagOrderTstamp",
            "pushNotification", "videoIdentServiceFinished", "checkupRequired"};

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject seed;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> checkups = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<JsonObject>> posted = new HashMap<>();
    private volatile LocalDateTime fixedTime;

    /** A login: the user and the HMAC key issued with it (null for the SSO-token login, which issues none). */
    private static class Session {
        final JsonObject user;
        final String key;

        Session(JsonObject user, String key) {
            this.user = user;
            this.key = key;
        }
    }

    /** Ends a call with a bare HTTP status (401 for an unknown token, 404 for an unknown path). */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IOException("/backend/seed.json not on the class path");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = seed.getAsJsonObject("userDefaults").deepCopy();
            e.getAsJsonObject().entrySet().forEach(en -> u.add(en.getKey(), en.getValue()));
            users.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("checkups")) checkups.add(e.getAsJsonObject().deepCopy());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/v1.1";
    }

    /** Fixes the clock of services/currentTime and of the next checkup date ("yyyy-MM-dd HH:mm:ss", Berlin time); null = real time. */
    public void setFixedTime(String yyyyMMddHHmmss) {
        fixedTime = yyyyMMddHHmmss == null ? null : LocalDateTime.parse(yyyyMMddHHmmss, DATE_TIME);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // region Accessors for tests

    /** A stored field of the user with this email as text (e.g. "password", "pin", "tagContent", "nextCheckup"), or null. */
    public synchronized String userField(String email, String name) {
        JsonObject u = userByEmail(email);
        JsonElement v = u == null ? null : u.get(name);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    /** The checkups kept for the driver with this email (seeded ones, then posted ones): {driverId, checkerId, crdate}. */
    public synchronized List<JsonObject> checkupsOf(String email) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject u = userByEmail(email);
        for (JsonObject c : checkups) {
            if (u != null && c.get("driverId").getAsInt() == id(u)) list.add(c.deepCopy());
        }
        return list;
    }

    /** The bodies received by "ticket" (services/ticket), "tester" (testers/email) and "measure" (statistics/tagless, message only, when its hmac held). */
    public synchronized List<JsonObject> posted(String kind) {
        return new ArrayList<>(posted.getOrDefault(kind, new ArrayList<>()));
    }

    /** Ends every login, as a server-side session timeout does: the next call with an old token gets 401. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // endregion

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/v1.1/")) throw new Status(404);
            String[] segs = path.substring(6).split("/", -1);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = route(ex.getRequestMethod(), segs, ex, text);
            }
        } catch (Status s) {
            status = s.code;
            body = "";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String method, String[] s, HttpExchange ex, String text) throws Exception {
        String[] a;
        // These calls need no token
        if ((a = match("GET users/auth-method/*", method, s)) != null) {
            JsonObject u = userByEmail(a[0]);
            return "{\"method\":\"" + (u == null ? "password" : str(u, "authMethod")) + "\"}";
        }
        if ((a = match("GET users/auth", method, s)) != null) {
            String code = ex.getRequestHeaders().getFirst("X-AUTH-OIDC-CODE");
            return code != null ? oidcLogin(ex, code) : passwordLogin(ex);
        }
        if ((a = match("GET users/auth/email/*/ssoToken/*", method, s)) != null) {
            JsonObject u = userByEmail(a[0]);
            JsonObject o = new JsonObject();
            boolean ok = u != null && !str(u, "ssoToken").isEmpty() && str(u, "ssoToken").equals(a[1]);
            o.addProperty("result", String.valueOf(ok));
            o.addProperty("token", ok ? newSession(u, null) : "");
            return o.toString();
        }
        if ((a = match("GET users/newLoginCredentials/email/*", method, s)) != null) {
            JsonObject u = userByEmail(a[0]);
            boolean ok = u != null && !"azure".equals(str(u, "authMethod"));
            if (ok) {
                String pw = "Aa1!" + randomString(10);
                u.addProperty("password", pw);
                u.addProperty("resetCredentialsRequired", true);
                System.out.println("[backend] new login credentials for " + a[0] + ": password " + pw);
            }
            return result(ok);
        }
        if ((a = match("GET users/resetCredentialsReq/*", method, s)) != null) {
            JsonObject u = userByEmail(a[0]);
            JsonObject o = new JsonObject();
            o.addProperty("resetCredentialsRequired", u != null && u.get("resetCredentialsRequired").getAsBoolean());
            return o.toString();
        }
        if ((a = match("GET services/appHint/*/*/*", method, s)) != null) {
            return seed.getAsJsonObject("appHint").toString();
        }

        // All other calls carry the token as the last path value
        Session ses = sessions.get(s[s.length - 1]);
        if (ses == null) throw new Status(401);
        JsonObject me = ses.user;

        if ((a = match("POST users/userId/*/logout/*", method, s)) != null) {
            if (!a[0].equals(str(me, "userId"))) return result(false);
            sessions.remove(a[1]);
            return result(true);
        }
        if ((a = match("GET users/email/*/*", method, s)) != null) {
            JsonObject u = userByEmail(a[0]);
            if (u != null && u.has("inactive") && u.get("inactive").getAsBoolean()) return error(3);
            return u == null ? error(5) : sameOrg(me, u) ? userJson(u, true) : error(2);
        }
        if ((a = match("GET users/userId/*/*", method, s)) != null) {
            JsonObject u = userById(a[0]);
            return u == null ? error(6) : sameOrg(me, u) ? userJson(u, false) : error(2);
        }
        if ((a = match("GET licenses/tagUser/*/*", method, s)) != null) {
            if (tag(a[0]) == null) return error(7);
            JsonObject u = userByField("tagContent", a[0]);
            return u == null ? error(8) : sameOrg(me, u) ? userJson(u, false) : error(7);
        }
        if ((a = match("GET licenses/licenseUser/*/*", method, s)) != null) {
            JsonObject u = a[0].isEmpty() ? null : userByField("licenseNo", a[0].toUpperCase());
            return u != null && sameOrg(me, u) ? userJson(u, false) : error(9);
        }
        if ((a = match("GET licenseCheckup/userId/*/checkupRequested/*", method, s)) != null) {
            JsonObject u = orgUser(me, a[0]);
            JsonObject o = new JsonObject();
            o.addProperty("checkupRequested", u != null && u.get("checkupRequired").getAsBoolean());
            return o.toString();
        }
        if ((a = match("PUT licenses/userId/*/licenseTag/*/*", method, s)) != null) {
            JsonObject u = orgUser(me, a[0]);
            JsonObject holder = userByField("tagContent", a[1]);
            boolean ok = u != null && tag(a[1]) != null && (holder == null || holder == u);
            if (ok) u.addProperty("tagContent", a[1]);
            return result(ok);
        }
        if ((a = match("PUT licenses/userId/*/licenseNo/*/*", method, s)) != null) {
            JsonObject u = orgUser(me, a[0]);
            String no = a[1].toUpperCase();
            JsonObject holder = userByField("licenseNo", no);
            boolean ok = u != null && no.matches("[A-Z0-9]{11}") && (holder == null || holder == u);
            if (ok) u.addProperty("licenseNo", no);
            return result(ok);
        }
        if ((a = match("PUT users/userId/*/changePassword/*", method, s)) != null) {
            JsonObject b = JsonParser.parseString(text).getAsJsonObject();
            String oldPw = decodePassword(b.get("oldPassword").getAsString());
            String newPw = decodePassword(b.get("newPassword").getAsString());
            if (!a[0].equals(str(me, "userId")) || newPw == null || newPw.isEmpty()) return credentials(2);
            if (oldPw == null || !oldPw.equals(convertUmlaut(str(me, "password")))) return credentials(1);
            me.addProperty("password", newPw);
            me.addProperty("passwordChanged", true);
            me.addProperty("resetCredentialsRequired", false);
            return credentials(0);
        }
        if ((a = match("PUT licenses/userId/*/expireDate/*/*", method, s)) != null) {
            JsonObject u = orgUser(me, a[0]);
            boolean ok = u != null && a[1].matches("\\d{4}-\\d{2}-\\d{2}");
            if (ok) u.addProperty("expireDate", LocalDate.parse(a[1]).toString());
            return result(ok);
        }
        if ((a = match("POST licenseCheckup/userId/*/driverId/*/*", method, s)) != null) {
            return result(checkup(ses, a[0], a[1], ex.getRequestHeaders().getFirst("X-HMAC")));
        }
        if ((a = match("GET users/userId/*/newPin/*", method, s)) != null) {
            if (!a[0].equals(str(me, "userId"))) return result(false);
            String pin = String.format("%04d", random.nextInt(10000));
            me.addProperty("pin", pin);
            System.out.println("[backend] new PIN for " + str(me, "email") + ": " + pin);
            return result(true);
        }
        if ((a = match("GET users/userId/*/checkPin/*", method, s)) != null) {
            String pin = ex.getRequestHeaders().getFirst("X-PIN");
            return result(a[0].equals(str(me, "userId")) && str(me, "pin").equals(pin));
        }
        if ((a = match("PUT users/userId/*/changePin/*", method, s)) != null) {
            JsonObject b = JsonParser.parseString(text).getAsJsonObject();
            String newPin = b.get("newPin").getAsString();
            if (!a[0].equals(str(me, "userId")) || !newPin.matches("\\d{4}")) return credentials(2);
            if (!str(me, "pin").equals(b.get("oldPin").getAsString())) return credentials(1);
            me.addProperty("pin", newPin);
            return credentials(0);
        }
        if ((a = match("GET drivers/userId/*/*", method, s)) != null) {
            JsonArray arr = new JsonArray();
            for (JsonObject u : users) {
                if (!a[0].equals(str(me, "userId")) || !sameOrg(me, u) || (role(u) & 1) == 0) continue;
                JsonObject d = new JsonObject();
                d.addProperty("driverName", str(u, "prename") + " " + str(u, "name"));
                d.addProperty("driverId", str(u, "userId"));
                d.addProperty("licenseTag", str(u, "tagContent"));
                d.addProperty("licenseNo", str(u, "licenseNo"));
                d.addProperty("email", str(u, "email"));
                arr.add(d);
            }
            return arr.toString();
        }
        if ((a = match("GET licenseCheckup/userId/*/nextCheckup/*", method, s)) != null) {
            JsonObject u = orgUser(me, a[0]);
            if (u == null) return error(6);
            JsonObject o = new JsonObject();
            o.addProperty("nextCheckup", str(u, "nextCheckup"));
            return o.toString();
        }
        if ((a = match("GET licenseCheckup/userId/*/*", method, s)) != null) {
            JsonArray arr = new JsonArray();
            JsonObject u = orgUser(me, a[0]);
            List<JsonObject> list = checkupsOf(u == null ? null : str(u, "email"));
            list.sort((x, y) -> y.get("crdate").getAsString().compareTo(x.get("crdate").getAsString()));
            for (JsonObject c : list) {
                JsonObject checker = userById(c.get("checkerId").getAsString());
                JsonObject o = new JsonObject();
                o.addProperty("crdate", c.get("crdate").getAsString());
                o.addProperty("checkerName", checker == null ? "" : str(checker, "prename") + " " + str(checker, "name"));
                o.addProperty("checkerId", c.get("checkerId").getAsString());
                arr.add(o);
            }
            return arr.toString();
        }
        if ((a = match("GET users/userId/*/getVideoIdentTimeslots/*", method, s)) != null) {
            return gson.toJson(seed.getAsJsonArray("videoIdentTimeslots"));
        }
        if ((a = match("GET licenses/getDetails/userId/*/*", method, s)) != null) {
            JsonObject u = orgUser(me, a[0]);
            if (u == null) return error(6);
            JsonObject t = tag(str(u, "tagContent"));
            JsonObject o = new JsonObject();
            o.addProperty("licenseNo", str(u, "licenseNo"));
            o.addProperty("tagNo", t == null ? 0 : t.get("tagId").getAsInt());
            o.addProperty("tagContent", str(u, "tagContent"));
            return o.toString();
        }
        if ((a = match("GET services/currentTime/*", method, s)) != null) {
            LocalDateTime now = now();
            JsonObject o = new JsonObject();
            o.addProperty("time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            o.addProperty("date", now.toLocalDate().toString());
            o.addProperty("dateTime", now.format(DATE_TIME));
            o.addProperty("timezone", BERLIN.getId());
            o.addProperty("utcOffset", BERLIN.getRules().getOffset(now).getId());
            return o.toString();
        }
        if ((a = match("POST statistics/tagless/*", method, s)) != null) {
            JsonObject b = JsonParser.parseString(text).getAsJsonObject();
            String mac = b.has("hmac") ? b.get("hmac").getAsString() : "";
            // The app signs message.toString() of its own JSON library; the raw text of the
            // "message" value in the body is that same string, so the check runs over it.
            String raw = rawValue(text, "message");
            boolean ok = ses.key == null || raw != null && hmacOk(ses.key, raw, mac)
                    || hmacOk(ses.key, b.get("message").toString(), mac);
            if (ok) store("measure", b.getAsJsonObject("message"));
            return result(ok);
        }
        if ((a = match("POST services/ticket/*", method, s)) != null) {
            JsonObject b = JsonParser.parseString(text).getAsJsonObject();
            store("ticket", b);
            System.out.println("[backend] support ticket: " + b);
            return result(true);
        }
        if ((a = match("POST testers/email/*", method, s)) != null) {
            JsonObject b = JsonParser.parseString(text).getAsJsonObject();
            store("tester", b);
            return result(b.has("email") && !b.get("email").getAsString().isEmpty());
        }
        throw new Status(404);
    }

    /** Password login: X-AUTH-PASSWORD is "URLENCODE_" + the URL-encoded password after the app's umlaut conversion. */
    private String passwordLogin(HttpExchange ex) {
        JsonObject u = userByEmail(ex.getRequestHeaders().getFirst("X-AUTH-EMAIL"));
        String pw = decodePassword(ex.getRequestHeaders().getFirst("X-AUTH-PASSWORD"));
        boolean ok = u != null && !"azure".equals(str(u, "authMethod")) && !str(u, "password").isEmpty()
                && convertUmlaut(str(u, "password")).equals(pw);
        return ok ? authReply(u) : authFailed();
    }

    /**
     * Login with an identity provider's code. The identity provider is a sign-in service; its
     * stand-in is the seed: the code it would issue for an azure user is that user's "oidcCode".
     * Any non-empty PKCE verifier is taken.
     */
    private String oidcLogin(HttpExchange ex, String code) {
        JsonObject u = userByEmail(ex.getRequestHeaders().getFirst("X-AUTH-EMAIL"));
        String verifier = ex.getRequestHeaders().getFirst("X-AUTH-OIDC-VERIFIER");
        boolean ok = u != null && "azure".equals(str(u, "authMethod")) && !code.isEmpty()
                && code.equals(str(u, "oidcCode")) && verifier != null && !verifier.isEmpty();
        return ok ? authReply(u) : authFailed();
    }

    private String authReply(JsonObject u) {
        String key = randomString(32);
        JsonObject o = new JsonObject();
        o.addProperty("result", "true");
        o.addProperty("token", newSession(u, key));
        o.addProperty("r", role(u));
        o.addProperty("s", key);
        return o.toString();
    }

    /** r -1 makes the app skip its role check and read the false result. */
    private String authFailed() {
        return "{\"result\":\"false\",\"token\":\"\",\"r\":-1,\"s\":\"\"}";
    }

    /**
     * Posting a checkup: the performer must be the logged-in user; a foreign checkup needs the
     * checker role and the same organisation. X-HMAC is "<32 chars>|Base64(HmacSHA256(key, chars))"
     * with the key of this login; a login that issued no key (SSO token) is not asked for it.
     */
    private boolean checkup(Session ses, String performerId, String driverId, String xHmac) throws Exception {
        JsonObject me = ses.user;
        JsonObject driver = orgUser(me, driverId);
        if (!performerId.equals(str(me, "userId")) || driver == null || (role(driver) & 1) == 0) return false;
        if (driver == me ? !driver.get("selfCheckPer").getAsBoolean() : (role(me) & 4) == 0) return false;
        if (ses.key != null) {
            int bar = xHmac == null ? -1 : xHmac.indexOf('|');
            if (bar != 32 || !hmacOk(ses.key, xHmac.substring(0, bar), xHmac.substring(bar + 1))) {
                System.out.println("[backend] checkup refused: bad X-HMAC " + xHmac);
                return false;
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("driverId", id(driver));
        c.addProperty("checkerId", id(me));
        c.addProperty("crdate", now().format(DATE_TIME));
        checkups.add(c);
        driver.addProperty("checkupRequired", false);
        driver.addProperty("nextCheckup", now().toLocalDate().plusDays(org(driver).get("checkupIntervalDays").getAsInt()).toString());
        return true;
    }

    private boolean hmacOk(String key, String message, String mac) throws Exception {
        if (key == null || mac == null) return false;
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(m.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                mac.replaceAll("\\s", "").getBytes(StandardCharsets.UTF_8));
    }

    /** The raw JSON text of a top-level member's value, as it stands in the body. */
    private static String rawValue(String json, String name) {
        int depth = 0;
        int start = -1;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int j = i + 1;
                while (j < json.length() && json.charAt(j) != '"') j += json.charAt(j) == '\\' ? 2 : 1;
                if (j >= json.length()) return null;
                if (depth == 1 && start < 0 && json.substring(i + 1, j).equals(name)
                        && json.substring(j + 1).trim().startsWith(":")) {
                    start = json.indexOf(':', j) + 1;
                }
                i = j;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                if (start >= 0 && depth == 1) return json.substring(start, i + 1).trim();
            }
        }
        return null;
    }

    /** The app's Utils.convertUmlaut. */
    private static String convertUmlaut(String src) {
        return src.replace("ä", "ae").replace("Ä", "AE").replace("ü", "ue").replace("Ü", "UE")
                .replace("ö", "oe").replace("Ö", "OE").replace("ẞ", "SS").replace("ß", "ss");
    }

    private static String decodePassword(String sent) {
        if (sent == null || !sent.startsWith("URLENCODE_")) return null;
        return convertUmlaut(URLDecoder.decode(sent.substring("URLENCODE_".length()), StandardCharsets.UTF_8));
    }

    private String userJson(JsonObject u, boolean withNextCheckup) {
        JsonObject org = org(u);
        JsonObject tag = tag(str(u, "tagContent"));
        JsonObject o = new JsonObject();
        for (String k : USER_KEYS) o.add(k, u.get(k));
        o.addProperty("isDriver", (role(u) & 1) != 0);
        o.addProperty("isChecker", (role(u) & 4) != 0);
        o.addProperty("supportEmail", org.get("supportEmail").getAsString());
        o.addProperty("appCiFlag", org.get("appCiFlag").getAsInt());
        o.addProperty("isAlgoTestOrg", org.get("isAlgoTestOrg").getAsBoolean());
        o.addProperty("tagId", tag == null ? "" : tag.get("tagId").getAsString());
        if (withNextCheckup) o.addProperty("nextCheckup", str(u, "nextCheckup"));
        return o.toString();
    }

    private static String[] match(String pattern, String method, String[] segs) {
        String[] p = pattern.split(" ");
        String[] ps = p[1].split("/");
        if (!p[0].equals(method) || ps.length != segs.length) return null;
        List<String> values = new ArrayList<>();
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].equals("*")) values.add(segs[i]);
            else if (!ps[i].equals(segs[i])) return null;
        }
        return values.toArray(new String[0]);
    }

    private String newSession(JsonObject u, String key) {
        String token = randomString(40);
        sessions.put(token, new Session(u, key));
        return token;
    }

    private String randomString(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return b.toString();
    }

    private LocalDateTime now() {
        LocalDateTime fixed = fixedTime;
        return fixed != null ? fixed : LocalDateTime.now(BERLIN);
    }

    private void store(String kind, JsonObject body) {
        posted.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
    }

    private static String result(boolean ok) {
        return "{\"result\":\"" + ok + "\"}";
    }

    private static String error(int code) {
        return "{\"errorCode\":" + code + "}";
    }

    private static String credentials(int errorCode) {
        return "{\"result\":\"" + (errorCode == 0) + "\",\"errorCode\":" + errorCode + "}";
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static int id(JsonObject u) {
        return u.get("userId").getAsInt();
    }

    private static int role(JsonObject u) {
        return u.get("r").getAsInt();
    }

    private JsonObject org(JsonObject u) {
        for (JsonElement e : seed.getAsJsonArray("organisations")) {
            if (e.getAsJsonObject().get("orgId").getAsInt() == u.get("orgId").getAsInt()) return e.getAsJsonObject();
        }
        throw new IllegalStateException("seed: no organisation " + u.get("orgId"));
    }

    private static boolean sameOrg(JsonObject a, JsonObject b) {
        return a.get("orgId").getAsInt() == b.get("orgId").getAsInt();
    }

    private JsonObject tag(String content) {
        for (JsonElement e : seed.getAsJsonArray("tags")) {
            if (!content.isEmpty() && e.getAsJsonObject().get("tagContent").getAsString().equals(content)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject userByEmail(String email) {
        return email == null ? null : userByField("email", email.toLowerCase());
    }

    private JsonObject userById(String userId) {
        return userByField("userId", userId);
    }

    /** The user of the session's organisation with this id, or null. */
    private JsonObject orgUser(JsonObject me, String userId) {
        JsonObject u = userById(userId);
        return u != null && sameOrg(me, u) ? u : null;
    }

    private JsonObject userByField(String key, String value) {
        for (JsonObject u : users) {
            if (str(u, key).equals(value)) return u;
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String time = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--time") && i + 1 < args.length) time = args[++i];
            else port = Integer.parseInt(args[i]);
        }
        BackendServer backend = start(port);
        backend.setFixedTime(time);
        System.out.println(backend.baseUrl());
    }
}
