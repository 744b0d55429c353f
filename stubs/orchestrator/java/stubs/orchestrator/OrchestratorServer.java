// Stand-in for the orchestrator server, which can't be had here: an HTTP server on loopback that the tests and
// StartApp run in their own JVM. Tenants, users and passwords come from stubs/orchestrator/tenants.json.
package stubs.orchestrator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The orchestrator's side of the wire format in app.auth.ApiClient's top comment. Routes (authUrl is
 * url()/api/user/auth):
 * <pre>
 * GET  /api/mobile/v1/orchinfo, /notice, /upgrade; POST /api/mobile/v1/heartbeat; GET /api/mobile/v1/filter
 * POST /api/user/auth (login, all steps), /resetpassword, /verification/send, /recoverOtpKey, /connect,
 *      /disconnect, /signout, /upload; GET /api/user/authmethod, /pwdrule
 * POST /api/mobile/v2/forgotpassword/mode, /send, /reset
 * GET  /api/cpe/tunnel (the tunnel address and DNS for the session's device: the connect answer's commaddr
 *      is url()/api/cpe, so the dp stand-in can ask there)
 * GET  /sso/authorize (plays the identity provider: 302 to redirect_uri?code=..&state=..)
 * </pre>
 * Errors are {"code","message"} with the HTTP status; session errors are 401 with "invalidReasonCode".
 * Error codes: 1001 unknown customer, 1104 unknown user, 1108 wrong username or password, 1109 wrong old
 * password, 1112 middle token unknown or used, 1115 password breaks a rule, 1120 wrong verification code,
 * 1121 wrong recovery code, 1130 bad third-party code, 1140 bad sign-out signature, 426 client too old.
 * Upgrade: forceUpgrade is the tenant's app.force; app.min is enforced by the sign-in (426).
 * Tenant keys a test may add: badGateway true (its calls, but the lookup, answer 502 Bad Gateway),
 * answerDelayMs (its sign-in POST is answered that late).
 */
public final class OrchestratorServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject tenants;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, SsoCode> ssoCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, JsonArray> actions = new HashMap<>();
    private final Set<String> diagnosisWanted = new HashSet<>();
    private final Map<String, Integer> cpeIds = new HashMap<>();
    private final List<byte[]> uploads = new ArrayList<>();

    /** A session token's owner; revoked >= 0 is the invalidReasonCode its later calls get. */
    private static final class Session {
        final JsonObject tenant;
        final String user, sn;
        int revoked = -1;

        Session(JsonObject tenant, String user, String sn) {
            this.tenant = tenant;
            this.user = user;
            this.sn = sn;
        }
    }

    /** A middle token: a sign-in waiting for its second step ("sms", "otp") or a forgotten-password reset. */
    private static final class Pending {
        final String kind, user;
        final JsonObject tenant;
        String key, code;
        boolean enrol;

        Pending(String kind, JsonObject tenant, String user) {
            this.kind = kind;
            this.tenant = tenant;
            this.user = user;
        }
    }

    private static final class SsoCode {
        final JsonObject tenant;
        final String user, redirectUri, challenge, method;

        SsoCode(JsonObject tenant, String user, String redirectUri, String challenge, String method) {
            this.tenant = tenant;
            this.user = user;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.method = method;
        }
    }

    /** An error answer, thrown from anywhere in a handler. */
    private static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static final class Reply {
        int status = 200;
        JsonElement body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(JsonElement body) {
            this.body = body;
        }
    }

    private static final class Req {
        String method, path;
        final Map<String, String> query = new HashMap<>();
        HttpExchange ex;
        byte[] bytes;
        JsonObject json = new JsonObject();

        String q(String k) {
            String v = query.get(k);
            return v == null ? "" : v;
        }

        String b(String k) {
            return str(json, k);
        }

        String h(String k) {
            String v = ex.getRequestHeaders().getFirst(k);
            return v == null ? "" : v;
        }
    }

    private OrchestratorServer(String dataText) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String text = dataText.replace("${base}", "http://127.0.0.1:" + http.getAddress().getPort());
        tenants = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("tenants");
        for (Map.Entry<String, JsonElement> e : tenants.entrySet()) {
            e.getValue().getAsJsonObject().addProperty("name", e.getKey());
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "orchestrator");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    // ---- test-side control ----

    /** Starts on a free loopback port with a fresh copy of the data file (system property orch.data, else
     *  stubs/orchestrator/tenants.json under the working directory). */
    public static OrchestratorServer start() throws IOException {
        String path = System.getProperty("orch.data", "stubs/orchestrator/tenants.json");
        OrchestratorServer s = new OrchestratorServer(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The tenant's live settings (by name or number), for a test to change: app versions, notice, users... */
    public synchronized JsonObject tenant(String tenant) {
        return findTenant(tenant);
    }

    /** The last SMS or mail code sent to this user. */
    public synchronized String lastCode(String tenant, String user) {
        return lastCodes.get(str(findTenant(tenant), "name") + "/" + user);
    }

    /** The next heartbeat of device sn answers this action (1 disconnect, 4 reconnect). */
    public synchronized void queueAction(String sn, int action, String reasonEn) {
        JsonObject a = new JsonObject();
        a.addProperty("action", action);
        a.addProperty("reason_en", reasonEn);
        actions.computeIfAbsent(sn, k -> new JsonArray()).add(a);
    }

    /** The next connect, disconnect or heartbeat answer to device sn asks for a log upload (orch-logfile). */
    public synchronized void requestDiagnosis(String sn) {
        diagnosisWanted.add(sn);
    }

    /** The log uploads received, in order. */
    public synchronized List<byte[]> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Ends the user's sessions: their next call gets 401 with this reason (1 password changed, 3 forced
     *  offline, 5 LDAP change, other values an invalid token). */
    public synchronized void invalidate(String user, int reasonCode) {
        revoke(user, reasonCode);
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) of a base32 key at the given time. */
    public static String totp(String base32Key, long timeMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(base32Key), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req q = new Req();
            q.ex = ex;
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            q.bytes = ex.getRequestBody().readAllBytes();
            String type = q.h("content-type");
            if (q.bytes.length > 0 && q.bytes[0] == '{' && type.contains("json")) {
                q.json = JsonParser.parseString(new String(q.bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject slow = q.path.equals("/api/user/auth") ? tenant(q.b("customerId")) : null;
            if (slow != null && slow.has("answerDelayMs")) {
                LockSupport.parkNanos(slow.get("answerDelayMs").getAsLong() * 1000000);
            }
            synchronized (this) {
                reply = route(q);
            }
        } catch (Fail f) {
            reply = new Reply(f.body);
            reply.status = f.status;
        } catch (RuntimeException e) {
            reply = new Reply(error(400, "Bad request: " + e));
            reply.status = 400;
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(reply.status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Reply route(Req q) {
        JsonObject gw = findTenant(q.query.containsKey("customerId") ? q.q("customerId") : q.b("customerId"));
        if (gw != null && bool(gw, "badGateway") && !q.path.endsWith("/orchinfo")) {
            throw fail(502, 502, "Bad Gateway");
        }
        switch (q.method + " " + q.path) {
            case "GET /api/mobile/v1/orchinfo": {
                JsonObject t = tenantOrFail(q.q("customerId"));
                return ok(obj("authUrl", url() + "/api/user/auth", "customerId", t.get("id")));
            }
            case "GET /api/user/authmethod":
                return authMethod(tenantOrFail(q.q("customerId")));
            case "GET /api/mobile/v1/notice":
                return notice(tenantOrFail(q.q("customerId")));
            case "GET /api/mobile/v1/upgrade": {
                JsonObject app = tenantOrFail(q.q("customerId")).getAsJsonObject("app");
                String v = q.q("version");
                boolean force = bool(app, "force") && older(v, str(app, "latest"));
                return ok(obj("version", str(app, "latest"), "forceUpgrade", force, "url", str(app, "url"),
                        "releaseNote", str(app, "releaseNote"), "checkingPeriod", app.get("checkingPeriod")));
            }
            case "POST /api/user/auth":
                return login(q);
            case "GET /api/user/pwdrule":
                return ok(session(q).tenant.get("passwordRules"));
            case "POST /api/user/resetpassword": {
                Session s = session(q);
                JsonObject u = user(s.tenant, s.user);
                if (!q.b("oldPassword").equals(str(u, "password"))) {
                    throw fail(400, 1109, "The old password is wrong");
                }
                setPassword(s.tenant, s.user, q.b("newPassword"));
                return ok(new JsonObject());
            }
            case "POST /api/user/verification/send":
            case "POST /api/mobile/v2/forgotpassword/send":
                return sendCode(q);
            case "POST /api/mobile/v2/forgotpassword/mode":
                return forgotMode(q);
            case "POST /api/mobile/v2/forgotpassword/reset": {
                Pending p = pendingOrFail(q.b("middleToken"), "forgot-sms", "forgot-mail");
                if (!p.user.equals(q.b("username"))) {
                    throw fail(403, 1112, "The reset request has expired, please start again");
                }
                checkCode(p.code, q.b("validation"));
                setPassword(p.tenant, p.user, q.b("newPassword"));
                pending.remove(q.b("middleToken"));
                return ok(new JsonObject());
            }
            case "POST /api/user/recoverOtpKey":
                return recoverOtp(q);
            case "POST /api/user/connect":
                return connect(q);
            case "GET /api/mobile/v1/filter":
                return ok(session(q).tenant.getAsJsonObject("filter").get("config"));
            case "POST /api/user/disconnect":
                return diagnosisHeader(ok(new JsonObject()), session(q).sn);
            case "POST /api/mobile/v1/heartbeat": {
                Session s = session(q);
                JsonArray list = actions.remove(s.sn);
                return diagnosisHeader(ok(obj("actionDataList", list == null ? new JsonArray() : list)), s.sn);
            }
            case "POST /api/user/signout": {
                Session s = session(q);
                if (!sha256Hex(q.b("sn")).equals(q.b("signature"))) {
                    throw fail(400, 1140, "Bad signature");
                }
                s.revoked = 0;
                return ok(new JsonObject());
            }
            case "POST /api/user/upload":
                session(q);
                uploads.add(q.bytes);
                return ok(new JsonObject());
            case "GET /api/cpe/tunnel": {
                JsonObject vpn = session(q).tenant.getAsJsonObject("vpn");
                return ok(obj("address", vpn.get("address"), "dns", vpn.get("dns")));
            }
            case "GET /sso/authorize":
                return authorize(q);
            default:
                throw fail(404, 404, "Not found: " + q.method + " " + q.path);
        }
    }

    // ---- sign-in ----

    private Reply authMethod(JsonObject t) {
        JsonArray configs = new JsonArray();
        JsonArray ding = t.has("dingtalk") ? t.getAsJsonArray("dingtalk") : new JsonArray();
        for (JsonElement e : ding) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.remove("user");
            configs.add(c);
        }
        int forgot = t.has("forgotPassword") ? t.get("forgotPassword").getAsInt() : 3;
        JsonObject r = obj("authType", str(t, "authType"), "hasSSO", t.has("sso"), "hasDingDing", ding.size() > 0,
                "enableForgetPassword", forgot != 3, "authConfigs", configs);
        if (t.has("sso")) {
            r.add("ssoConfig", t.getAsJsonObject("sso").get("config"));
        }
        return ok(r);
    }

    /** The tenant's notice; "upgrading" is true while now lies between startTime and endTime. */
    private Reply notice(JsonObject t) {
        JsonObject n = t.has("notice") ? t.getAsJsonObject("notice").deepCopy() : new JsonObject();
        if (n.has("startTime") && n.has("endTime")) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                long now = System.currentTimeMillis();
                n.addProperty("upgrading", f.parse(str(n, "startTime")).getTime() <= now
                        && now < f.parse(str(n, "endTime")).getTime());
            } catch (ParseException e) {
                // times that are only display text: "upgrading" stays as given
            }
        }
        if (!n.has("checkingPeriod")) {
            n.addProperty("checkingPeriod", 60);
        }
        return ok(n);
    }

    /** Every step of the sign-in: password, SSO or DingTalk code, then the SMS/OTP step with its middle token. */
    private Reply login(Req q) {
        JsonObject t = tenantOrFail(q.b("customerId"));
        JsonObject app = t.getAsJsonObject("app");
        if (older(q.b("version"), str(app, "min"))) {
            throw fail(426, 426, "Client version " + q.b("version") + " is too low, please upgrade to " + str(app, "latest"));
        }
        String name;
        Pending step = null;
        if (!q.b("authorizationCode").isEmpty()) {
            name = thirdParty(t, q);
        } else if (!q.b("middleToken").isEmpty()) {
            step = pendingOrFail(q.b("middleToken"), "sms", "otp");
            if (step.tenant != t) {
                throw fail(403, 1112, "The sign-in has expired, please sign in again");
            }
            if (step.kind.equals("sms")) {
                checkCode(step.code, q.b("validation"));
            } else if (!totpOk(step.key, q.b("validation"))) {
                throw fail(400, 1120, "Invalid verification code");
            }
            pending.remove(q.b("middleToken"));
            name = step.user;
        } else {
            name = q.b("username");
            JsonObject u = t.getAsJsonObject("users").getAsJsonObject(name);
            if (u == null || !u.has("password") || !str(u, "password").equals(q.b("password"))) {
                throw fail(403, 1108, "Invalid username or password");
            }
        }
        JsonObject u = user(t, name);
        JsonArray newCodes = null;
        if (step == null) {
            Reply second = secondFactor(t, name, u);
            if (second != null) {
                return second;
            }
        } else if (step.enrol) {
            u.addProperty("otpKey", step.key);
            newCodes = new JsonArray();
            for (int i = 0; i < 5; i++) {
                newCodes.add(random(ALNUM, 16));
            }
            u.add("recoveryCodes", newCodes);
        }
        String sn = q.b("sn").isEmpty() ? q.h("sn") : q.b("sn");
        if (u.has("boundSn") && !str(u, "boundSn").equals(sn)) {
            StringBuilder codes = new StringBuilder();
            for (JsonElement c : newCodes == null ? new JsonArray() : newCodes) {
                codes.append(codes.length() > 0 ? "\n" : "").append(c.getAsString());
            }
            JsonObject body = error(401, "Device binding required: this account is bound to another device");
            body.addProperty("bindingToken", name);
            body.addProperty("bindMessage", "Ask your administrator to bind device " + sn + " to " + accountName(name, u));
            body.addProperty("recoveryCode", codes.toString());
            throw new Fail(401, body);
        }
        String token = random("0123456789abcdef", 32);
        sessions.put(token, new Session(t, name, sn));
        JsonObject r = obj("X-LW-AUTH-HEADER", token, "accountName", accountName(name, u),
                "allowChangePass", u.has("password"), "needResetPassword", bool(u, "needResetPassword"));
        if (newCodes != null) {
            r.add("otpRecoverCode", newCodes);
        }
        return ok(r);
    }

    /** The second-step answer for a user with SMS or OTP, or null when the user has none. */
    private Reply secondFactor(JsonObject t, String name, JsonObject u) {
        if (bool(u, "sms")) {
            return ok(obj("phoneNumber", mask(str(u, "phone")), "middleToken", newPending("sms", t, name)));
        }
        if (bool(u, "otp")) {
            String token = newPending("otp", t, name);
            Pending p = pending.get(token);
            p.enrol = str(u, "otpKey").isEmpty();
            p.key = p.enrol ? random(BASE32, 16) : str(u, "otpKey");
            JsonObject r = obj("otpMiddleToken", token, "accountName", accountName(name, u));
            if (p.enrol) {
                r.addProperty("otpKey", p.key);
            }
            return ok(r);
        }
        return null;
    }

    /** The user an SSO or DingTalk authorization code stands for. */
    private String thirdParty(JsonObject t, Req q) {
        String code = q.b("authorizationCode");
        if ("DINGDING".equals(q.b("identityProvider"))) {
            for (JsonElement e : t.has("dingtalk") ? t.getAsJsonArray("dingtalk") : new JsonArray()) {
                JsonObject c = e.getAsJsonObject();
                if (str(c, "appId").equals(q.b("appId")) && code.equals("ding-" + str(c, "appId") + "-" + str(c, "state"))) {
                    return str(c, "user");
                }
            }
            throw fail(403, 1130, "Invalid DingTalk authorization code");
        }
        SsoCode s = ssoCodes.remove(code);
        JsonObject sso = t.getAsJsonObject("sso");
        if (s == null || s.tenant != t || !q.b("identityProvider").equals(str(sso.getAsJsonObject("config"), "identityProvider"))) {
            throw fail(403, 1130, "Invalid authorization code");
        }
        if (!s.redirectUri.equals(q.b("redirectUri"))) {
            throw fail(403, 1130, "The redirect URI does not match the authorization request");
        }
        String verifier = q.b("codeVerifier");
        String derived = "S256".equalsIgnoreCase(s.method) ? Base64.getUrlEncoder().withoutPadding()
                .encodeToString(sha256(verifier)) : verifier;
        if (!s.challenge.isEmpty() && (verifier.isEmpty() || !derived.equals(s.challenge))) {
            throw fail(403, 1130, "The code verifier does not match the code challenge");
        }
        return s.user;
    }

    /** The identity provider's authorize endpoint: a code for the tenant's SSO user, back to redirect_uri. */
    private Reply authorize(Req q) {
        JsonObject t = null;
        for (Map.Entry<String, JsonElement> e : tenants.entrySet()) {
            JsonObject sso = e.getValue().getAsJsonObject().getAsJsonObject("sso");
            if (sso != null && q.q("client_id").equals(str(sso.getAsJsonObject("config").getAsJsonObject("params"), "client_id"))) {
                t = e.getValue().getAsJsonObject();
            }
        }
        String redirect = q.q("redirect_uri");
        if (t == null || !t.getAsJsonObject("sso").getAsJsonArray("redirectUris").contains(new JsonPrimitive(redirect))) {
            throw fail(400, 400, "Unknown client_id or redirect_uri");
        }
        String location;
        if (!"code".equals(q.q("response_type"))) {
            location = redirect + "?error=unsupported_response_type";
        } else {
            String code = random(ALNUM, 24);
            ssoCodes.put(code, new SsoCode(t, str(t.getAsJsonObject("sso"), "user"), redirect, q.q("code_challenge"),
                    q.query.containsKey("code_challenge_method") ? q.q("code_challenge_method") : "plain"));
            location = redirect + "?code=" + code;
        }
        if (q.query.containsKey("state")) {
            location += "&state=" + URLEncoder.encode(q.q("state"), StandardCharsets.UTF_8);
        }
        Reply r = ok(obj("location", location));
        r.status = 302;
        r.headers.put("Location", location);
        return r;
    }

    private Reply recoverOtp(Req q) {
        Pending p = pendingOrFail(q.b("middleToken"), "otp");
        JsonObject u = user(p.tenant, p.user);
        JsonArray codes = u.has("recoveryCodes") && !p.enrol ? u.getAsJsonArray("recoveryCodes") : new JsonArray();
        for (int i = 0; i < codes.size(); i++) {
            if (!codes.get(i).getAsString().equalsIgnoreCase(q.b("recoveryCode"))) {
                continue;
            }
            codes.remove(i);
            u.remove("otpKey");
            pending.remove(q.b("middleToken"));
            String token = newPending("otp", p.tenant, p.user);
            Pending np = pending.get(token);
            np.enrol = true;
            np.key = random(BASE32, 16);
            return ok(obj("otpMiddleToken", token, "otpKey", np.key, "accountName", accountName(p.user, u)));
        }
        throw fail(400, 1121, "Invalid recovery code");
    }

    // ---- passwords and codes ----

    private Reply forgotMode(Req q) {
        JsonObject t = tenantOrFail(q.b("customerId"));
        String name = q.b("username");
        JsonObject u = t.getAsJsonObject("users").getAsJsonObject(name);
        if (u == null || !u.has("password")) {
            throw fail(400, 1104, "User " + name + " not found");
        }
        int method = t.has("forgotPassword") ? t.get("forgotPassword").getAsInt() : 3;
        JsonObject r = obj("resetPwdMethod", method, "phone", mask(str(u, "phone")), "mailbox", mask(str(u, "mailbox")),
                "pwdRule", t.get("passwordRules"));
        if ((method == 0 || method == 1) && u.has("phone")) {
            r.addProperty("phoneMiddleToken", newPending("forgot-sms", t, name));
        }
        if ((method == 0 || method == 2) && u.has("mailbox")) {
            r.addProperty("mailboxMiddleToken", newPending("forgot-mail", t, name));
        }
        return ok(r);
    }

    /** A new 6-digit code for the middle token's user, "sent" to the phone or mailbox on file. */
    private Reply sendCode(Req q) {
        boolean mail = "mail".equals(q.b("type"));
        String kind = q.path.contains("forgotpassword") ? (mail ? "forgot-mail" : "forgot-sms") : (mail ? "" : "sms");
        Pending p = pendingOrFail(q.b("middleToken"), kind);
        p.code = String.format("%06d", RANDOM.nextInt(1000000));
        lastCodes.put(str(p.tenant, "name") + "/" + p.user, p.code);
        return ok(new JsonObject());
    }

    private static void checkCode(String expected, String given) {
        if (expected == null || !expected.equals(given)) {
            throw fail(400, 1120, "Invalid verification code");
        }
    }

    /** Sets a new password that passes the tenant's rules; the user's sessions end (reason 1). */
    private void setPassword(JsonObject t, String name, String password) {
        JsonObject rules = t.getAsJsonObject("passwordRules");
        for (JsonElement e : bool(rules, "newPwdRule") ? rules.getAsJsonArray("ruleArr") : new JsonArray()) {
            if (!password.matches(str(e.getAsJsonObject(), "pwdRegularStr"))) {
                throw fail(400, 1115, str(e.getAsJsonObject(), "clientName"));
            }
        }
        JsonObject u = user(t, name);
        u.addProperty("password", password);
        u.remove("needResetPassword");
        revoke(name, 1);
    }

    // ---- VPN ----

    private Reply connect(Req q) {
        Session s = session(q);
        JsonObject t = s.tenant;
        JsonObject vpn = t.getAsJsonObject("vpn");
        JsonObject filter = t.getAsJsonObject("filter");
        Integer cpe = cpeIds.get(str(t, "name") + "/" + s.sn);
        if (cpe == null) {
            cpe = 100 + cpeIds.size() + 1;
            cpeIds.put(str(t, "name") + "/" + s.sn, cpe);
        }
        JsonObject r = obj("customerId", t.get("id"), "commaddr", url() + "/api/cpe", "cpeId", cpe,
                "orchId", vpn.get("orchId"), "filterVerUrl", url() + "/api/mobile/v1/filter?customerId=" + str(t, "id"),
                "heartbeatUrl", url() + "/api/mobile/v1/heartbeat", "heartbeatInterval", vpn.get("heartbeatInterval"),
                "filterName", filter.get("name"), "filterVersion", filter.get("version"), "msgChannel", vpn.get("msgChannel"),
                "backupCommaddrs", new JsonArray(), "extraCommaddrs", new JsonArray(), "rollover", vpn.get("rollover"));
        return diagnosisHeader(ok(r), s.sn);
    }

    private Reply diagnosisHeader(Reply r, String sn) {
        if (diagnosisWanted.remove(sn)) {
            r.headers.put("orch-logfile", "true");
        }
        return r;
    }

    // ---- shared helpers ----

    /** The session of the call's X-LW-AUTH-HEADER, or a 401 with its invalidReasonCode. */
    private Session session(Req q) {
        Session s = sessions.get(q.h("X-LW-AUTH-HEADER"));
        int reason = s == null ? 0 : s.revoked;
        if (reason >= 0) {
            String[] messages = {"Invalid token, please sign in again", "The password was changed, please sign in again",
                    "Invalid token", "You were signed out by the administrator", "Invalid token",
                    "The account changed in the directory, please sign in again"};
            JsonObject body = error(401, messages[reason < messages.length ? reason : 0]);
            body.addProperty("invalidReasonCode", reason);
            throw new Fail(401, body);
        }
        return s;
    }

    private void revoke(String user, int reason) {
        for (Session s : sessions.values()) {
            if (s.user.equals(user) && s.revoked < 0) {
                s.revoked = reason;
            }
        }
    }

    private String newPending(String kind, JsonObject t, String user) {
        String token = random(ALNUM, 32);
        pending.put(token, new Pending(kind, t, user));
        return token;
    }

    private Pending pendingOrFail(String token, String... kinds) {
        Pending p = pending.get(token);
        for (String k : kinds) {
            if (p != null && p.kind.equals(k)) {
                return p;
            }
        }
        throw fail(403, 1112, "The request has expired, please start again");
    }

    private JsonObject findTenant(String idOrName) {
        for (Map.Entry<String, JsonElement> e : tenants.entrySet()) {
            JsonObject t = e.getValue().getAsJsonObject();
            if (e.getKey().equalsIgnoreCase(idOrName.trim()) || str(t, "id").equals(idOrName.trim())) {
                return t;
            }
        }
        return null;
    }

    private JsonObject tenantOrFail(String idOrName) {
        JsonObject t = findTenant(idOrName);
        if (t == null) {
            throw fail(404, 1001, "Customer " + idOrName + " does not exist");
        }
        return t;
    }

    private static JsonObject user(JsonObject t, String name) {
        JsonObject u = t.getAsJsonObject("users").getAsJsonObject(name);
        if (u == null) {
            throw fail(400, 1104, "User " + name + " not found");
        }
        return u;
    }

    private static String accountName(String name, JsonObject u) {
        return u.has("name") ? str(u, "name") : name;
    }

    private static boolean totpOk(String key, String code) {
        long now = System.currentTimeMillis();
        return key != null && code.length() == 6 && (code.equals(totp(key, now)) || code.equals(totp(key, now - 30000)));
    }

    /** a < b for dotted version numbers; false when either is empty. */
    private static boolean older(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? leadingNumber(x[i]) : 0, i < y.length ? leadingNumber(y[i]) : 0);
            if (d != 0) {
                return d < 0;
            }
        }
        return false;
    }

    private static int leadingNumber(String s) {
        String digits = s.replaceAll("^(\\d{0,9}).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** 13800000001 -> 138****0001, gina@globex.example -> g***@globex.example. */
    private static String mask(String s) {
        int at = s.indexOf('@');
        if (at > 0) {
            return s.charAt(0) + "***" + s.substring(at);
        }
        return s.length() < 8 ? s : s.substring(0, 3) + "****" + s.substring(s.length() - 4);
    }

    private static Reply ok(JsonElement body) {
        return new Reply(body);
    }

    private static JsonObject error(int code, String message) {
        return obj("code", code, "message", message);
    }

    private static Fail fail(int status, int code, String message) {
        return new Fail(status, error(code, message));
    }

    /** A JSON object from name/value pairs (JsonElement, String, Number or Boolean values; nulls left out). */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String k = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof String) {
                o.addProperty(k, (String) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            }
        }
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    private static String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private static byte[] base32(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : s.toUpperCase().replaceAll("[\\s=]", "").toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String s) {
        return String.format("%064x", new BigInteger(1, sha256(s)));
    }
}
