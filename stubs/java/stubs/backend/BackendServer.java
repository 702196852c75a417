/*
 * Stand-in for the GPay app's backend server (the real one cannot be had), for running and testing
 * the app here. Built from what the app's code sends and reads; nothing in it is canned.
 *
 * HTTP on 127.0.0.1: form-encoded POSTs (GET query strings work too, for curl) to /api/private and
 * /api/public; every reply is {"data": {...}}, screen errors as data.error. A session is the cookie
 * GPAYSESSID set by LOGIN; the registration steps keep their own cookie GPAYREGID. Private actions
 * without a live session answer data.error "Your session has expired". The public actions
 * (user_public_info, get_request_info, pay, pay_to_gateway) need no session: pay and pay_to_gateway
 * name the payer and are checked by the payer's PIN (a session of another user is refused).
 *
 * State is in memory, seeded from stubs/data/seed.json (System property backend.seed to change).
 * Ready users: ahmed01 / pass1234 (PIN 123456) and salma22 / pass5678 (PIN 654321).
 * The SMS a real server would send is printed to stdout. Bank link requests are approved by the
 * "bank" after backend.linkApprovalSeconds seconds (default 5; negative = only approveLink()).
 * Sessions expire after backend.sessionMinutes idle minutes (default 30). LOGIN answers
 * GNC_MASTER_NODE_IP_PORT from System property gnc.address (default 127.0.0.1:8443).
 *
 * Run: BackendServer.main([port]) (default 8086); tests: BackendServer.start(0), getPort(), stop().
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackendServer {

    public static final String SESSION_EXPIRED = "Your session has expired";
    static final String SESSION_COOKIE = "GPAYSESSID";
    static final String REG_COOKIE = "GPAYREGID";
    static final int PAGE = 20;
    static final BigDecimal MAX_AMOUNT = new BigDecimal("1000000");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    // ---- the data ----

    static final class Bank { int id; String en, ar; }

    static final class Citizen {
        String nationalNo, idNo, phone;
        String[] names;
        final List<Account> accounts = new ArrayList<>();
        String fullName() { return String.join(" ", names); }
    }

    static final class Account {
        String id, type;
        Bank bank;
        Citizen owner;
        BigDecimal balance;
        final List<Row> rows = new ArrayList<>(); // oldest first
        String label() { return type + " " + id; }
    }

    static final class Row { long ts; String description; BigDecimal amount, balance; }

    static final class Link { Bank bank; long requested; Long approved; }

    static final class User {
        int no;
        String username, password, pin, deviceId, gatewayId, ussdGatewayId, ussdCode, lastLogin;
        Citizen citizen;
        final List<Link> links = new ArrayList<>();
    }

    static final class Session { User user; long seen; }

    static final class Registration { Citizen citizen; String pin; boolean confirmed; int wrong; long seen; }

    static final class PayRequest {
        long id, time;
        User requester, payer; // payer null: anyone may pay
        Account account;       // the requester's account that receives the money
        BigDecimal amount;
        String description, receipt;
        boolean paid;
        Long payTime;
        User paidBy;
    }

    /** An answer for the screen: data.error. */
    static final class Fail extends RuntimeException {
        Fail(String message) { super(message, null, false, false); }
    }

    private final Map<Integer, Bank> banks = new LinkedHashMap<>();
    private final Map<String, Citizen> citizens = new LinkedHashMap<>();   // by national number
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by bank_account_id
    private final Map<String, User> users = new LinkedHashMap<>();         // by lower-case username
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final Map<Long, PayRequest> requests = new LinkedHashMap<>();
    private final Map<String, String> lastSms = new LinkedHashMap<>();     // phone -> last PIN sent

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<Runnable> pendingPushes = new ArrayList<>();
    private long lastStamp, nextRequestId = 1001, nextReceipt = 1;
    private int nextUserNo = 1;
    private volatile Notifier notifier;

    private HttpServer http;
    private ExecutorService pool;
    private ScheduledExecutorService bankClock;
    private final long sessionMillis = Long.getLong("backend.sessionMinutes", 30) * 60_000L;
    private final long linkApprovalSeconds = Long.getLong("backend.linkApprovalSeconds", 5);

    // ---- start, stop, hooks ----

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        BackendServer server = start(port);
        System.out.println("GPay backend stand-in listening on http://127.0.0.1:" + server.getPort()
                + " (/api/private, /api/public); ready users ahmed01/pass1234 PIN 123456, salma22/pass5678 PIN 654321");
    }

    /** Starts on the port (0 = any free port) with the seed file. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.load(seedPath());
        server.listen(port);
        return server;
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        bankClock.shutdownNow();
    }

    public void setNotifier(Notifier notifier) { this.notifier = notifier; }

    /** The bank side: puts money into an account, writes its statement row, pushes DEPOSIT to the owner's device. */
    public String deposit(String accountId, BigDecimal amount) {
        String receipt;
        synchronized (this) {
            Account account = accounts.get(accountId);
            if (account == null) throw new IllegalArgumentException("no account " + accountId);
            if (amount == null || amount.signum() <= 0) throw new IllegalArgumentException("amount must be positive");
            BigDecimal a = amount.setScale(3, RoundingMode.HALF_UP);
            receipt = receipt();
            long ts = move(null, account, a, null, "Bank deposit - " + account.bank.en + " receipt " + receipt);
            User owner = userOf(account.owner);
            if (owner != null) push(owner, 3, receipt, a, ts, account.label(), receipt, (byte) 3);
        }
        firePushes();
        return receipt;
    }

    /** The bank side: approves a user's link request for a bank (also done by the bank clock). */
    public synchronized boolean approveLink(String username, int affiliationId) {
        User user = users.get(lower(username));
        if (user == null) return false;
        for (Link link : user.links) {
            if (link.bank.id == affiliationId && link.approved == null) {
                link.approved = System.currentTimeMillis();
                System.out.println("[backend] bank " + link.bank.en + " approved the link of " + user.username);
                return true;
            }
        }
        return false;
    }

    /** Ends every login session (to see the app's "session expired" path). */
    public synchronized void expireSessions() { sessions.clear(); }

    /** How many login sessions are live (to see that a LOG_OUT went through). */
    public synchronized int sessionCount() { return sessions.size(); }

    /** The last SMS PIN sent to a phone, or null. */
    public synchronized String lastSmsPin(String phone) { return lastSms.get(phone); }

    public synchronized BigDecimal balance(String accountId) {
        Account account = accounts.get(accountId);
        return account == null ? null : account.balance;
    }

    // ---- seed ----

    static Path seedPath() {
        String configured = System.getProperty("backend.seed");
        if (configured != null) return Paths.get(configured);
        Path dir = Paths.get("").toAbsolutePath();
        for (Path d = dir; d != null; d = d.getParent()) {
            Path p = d.resolve("stubs/data/seed.json");
            if (Files.exists(p)) return p;
        }
        return dir.resolve("stubs/data/seed.json");
    }

    synchronized void load(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("banks")) {
            JsonObject o = e.getAsJsonObject();
            Bank b = new Bank();
            b.id = o.get("affiliation_id").getAsInt();
            b.en = o.get("en_name").getAsString();
            b.ar = o.get("ar_name").getAsString();
            banks.put(b.id, b);
        }
        for (JsonElement e : root.getAsJsonArray("citizens")) {
            JsonObject o = e.getAsJsonObject();
            Citizen c = new Citizen();
            c.nationalNo = o.get("national_no").getAsString();
            c.idNo = o.get("id_no").getAsString();
            c.phone = o.get("phone").getAsString();
            c.names = gson.fromJson(o.get("names"), String[].class);
            for (JsonElement ae : o.getAsJsonArray("accounts")) {
                JsonObject ao = ae.getAsJsonObject();
                Account a = new Account();
                a.id = ao.get("bank_account_id").getAsString();
                a.bank = banks.get(ao.get("affiliation_id").getAsInt());
                a.type = ao.get("acc_type").getAsString();
                a.owner = c;
                a.balance = BigDecimal.ZERO.setScale(3);
                c.accounts.add(a);
                accounts.put(a.id, a);
                move(null, a, new BigDecimal(ao.get("balance").getAsString()).setScale(3), null, "Opening balance");
            }
            citizens.put(c.nationalNo, c);
        }
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(citizens.get(o.get("national_no").getAsString()), o.get("username").getAsString(),
                    o.get("password").getAsString(), o.get("pin").getAsString());
            u.deviceId = o.get("device_id").getAsString();
            u.gatewayId = o.get("gateway_id").getAsString();
            u.ussdGatewayId = o.get("ussd_gateway_id").getAsString();
            u.ussdCode = o.get("ussd_verification_code").getAsString();
            long now = System.currentTimeMillis();
            for (JsonElement id : o.getAsJsonArray("linked_banks")) addLink(u, banks.get(id.getAsInt())).approved = now;
            for (JsonElement id : o.getAsJsonArray("pending_banks")) addLink(u, banks.get(id.getAsInt()));
        }
    }

    private User newUser(Citizen citizen, String username, String password, String pin) {
        User u = new User();
        u.no = nextUserNo++;
        u.citizen = citizen;
        u.username = username;
        u.password = password;
        u.pin = pin;
        u.deviceId = "device-" + hex(6);
        do { u.gatewayId = "4" + digits(7); } while (gatewayOwner(u.gatewayId) != null);
        u.ussdGatewayId = "5" + digits(5);
        u.ussdCode = digits(4);
        users.put(lower(username), u);
        return u;
    }

    private Link addLink(User u, Bank bank) {
        Link link = new Link();
        link.bank = bank;
        link.requested = System.currentTimeMillis();
        u.links.add(link);
        return link;
    }

    // ---- HTTP ----

    private void listen(int port) throws IOException {
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-http"); t.setDaemon(true); return t; });
        bankClock = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "backend-bank"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/api/private", ex -> exchange(ex, false));
        http.createContext("/api/public", ex -> exchange(ex, true));
        http.createContext("/", ex -> reply(ex, 404, Map.of("error", "no such endpoint: " + ex.getRequestURI().getPath()), List.of()));
        http.setExecutor(pool);
        http.start();
    }

    /** One request: its parameters and cookies in, the cookies to set out. */
    final class Call {
        final Map<String, String> params;
        final Map<String, String> cookies;
        final boolean isPublic;
        final List<String> setCookies = new ArrayList<>();

        Call(Map<String, String> params, Map<String, String> cookies, boolean isPublic) {
            this.params = params;
            this.cookies = cookies;
            this.isPublic = isPublic;
        }

        /** The trimmed value, or null when absent or blank. */
        String p(String name) {
            String v = params.get(name);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        String need(String name, String message) {
            String v = p(name);
            if (v == null) throw new Fail(message);
            return v;
        }
    }

    private void exchange(HttpExchange ex, boolean isPublic) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = form(query);
            params.putAll(form(body));
            Call call = new Call(params, cookies(ex), isPublic);
            Map<String, Object> data;
            String outcome;
            synchronized (this) {
                try {
                    data = dispatch(call);
                    outcome = "ok";
                } catch (Fail f) {
                    data = map("error", f.getMessage());
                    outcome = "error: " + f.getMessage();
                }
            }
            firePushes();
            String module = params.get("module");
            System.out.println("[backend] " + (isPublic ? "public " : "private ") + (module == null ? "" : module + "/")
                    + params.get("action") + " -> " + outcome);
            reply(ex, 200, map("data", data), call.setCookies);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, map("error", String.valueOf(e)), List.of());
        }
    }

    private void reply(HttpExchange ex, int code, Object json, List<String> setCookies) throws IOException {
        byte[] out = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (String c : setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** a=1&b&c=x+y: a key without '=' is a key with a null value (HttpClient sends null values so). */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            m.put(k, eq < 0 ? null : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) m.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
        return m;
    }

    // ---- dispatch ----

    private Map<String, Object> dispatch(Call c) {
        String action = c.need("action", "Missing action");
        String module = c.p("module");
        // Public actions: answered on either endpoint, without a session.
        switch (module + "/" + action) {
            case "Accounts/user_public_info": return userPublicInfo(c);
            case "PayRequest/get_request_info": return requestInfo(c);
            case "PayRequest/pay": return pay(c);
            case "PayRequest/pay_to_gateway": return payToGateway(c);
            default:
        }
        if (c.isPublic) throw new Fail("Unknown action: " + module + "/" + action);
        switch (action) {
            case "LOGIN": return login(c);
            case "LOG_OUT": return logout(c);
            case "register": return c.params.containsKey("national_no") ? registerStart(c) : registerFinish(c);
            case "confirmSMS": return confirmSms(c);
            case "resendSMS": return resendSms(c);
            case "is_request_payed": return isRequestPayed(c, user(c));
            default:
        }
        switch (module + "/" + action) {
            case "Accounts/link_bank_requests": return linkRequests(user(c));
            case "Accounts/request_link_bank": return requestLink(c, user(c));
            case "Accounts/bank_accounts": return bankAccounts(user(c));
            case "Accounts/statement": return statement(c, user(c));
            case "Accounts/local_transfer": return localTransfer(c, user(c));
            case "PayRequest/get_payment_requests": return paymentRequests(user(c));
            case "PayRequest/add_payment_request": return addPaymentRequest(c, user(c));
            case "PayRequest/get_pay_qr": return payQr(c, user(c));
            case "PayRequest/get_assigned_requests": return assignedRequests(user(c));
            default: throw new Fail("Unknown action: " + module + "/" + action);
        }
    }

    /** The session's user, or data.error "Your session has expired". */
    private User user(Call c) {
        User u = sessionUser(c);
        if (u == null) throw new Fail(SESSION_EXPIRED);
        return u;
    }

    private User sessionUser(Call c) {
        String token = c.cookies.get(SESSION_COOKIE);
        Session s = token == null ? null : sessions.get(token);
        long now = System.currentTimeMillis();
        if (s == null) return null;
        if (now - s.seen > sessionMillis) {
            sessions.remove(token);
            return null;
        }
        s.seen = now;
        return s.user;
    }

    // ---- login, logout ----

    private Map<String, Object> login(Call c) {
        String username = c.p("username");
        String password = c.params.get("password");
        if (username == null || password == null || password.isEmpty()) throw new Fail("Please enter your username and password");
        User u = users.get(lower(username));
        if (u == null || !u.password.equals(password.trim())) throw new Fail("Wrong username or password");
        Session s = new Session();
        s.user = u;
        s.seen = System.currentTimeMillis();
        issueCookie(c, SESSION_COOKIE, sessions, s);
        String now = TIME.format(Instant.now());
        String last = u.lastLogin != null ? u.lastLogin : now;
        u.lastLogin = now;

        Map<String, Object> info = map(
                "USERNAME", u.username,
                "USER_NO", String.valueOf(u.no),
                "NAME", u.citizen.fullName(),
                "LASTLOGIN", last,
                "DEVICE_ID", u.deviceId,
                "GNC_MASTER_NODE_IP_PORT", System.getProperty("gnc.address", "127.0.0.1:8443"));
        List<Object> bankRows = new ArrayList<>();
        for (Bank b : banks.values()) bankRows.add(map("affiliation_id", b.id, "en_name", b.en, "ar_name", b.ar));
        return map("USERINFO", map("UserInfo", info, "DATASETS", map("BANKS", dataset(bankRows))));
    }

    /** Keeps the value under a new cookie token, in place of the one the caller held. */
    private <T> void issueCookie(Call c, String cookie, Map<String, T> store, T value) {
        String old = c.cookies.get(cookie);
        if (old != null) store.remove(old);
        String token = hex(16);
        store.put(token, value);
        c.setCookies.add(cookie + "=" + token + "; Path=/; HttpOnly");
    }

    /** Always succeeds, so the app can drop its stored user even when the session is already gone. */
    private Map<String, Object> logout(Call c) {
        String token = c.cookies.get(SESSION_COOKIE);
        if (token != null) sessions.remove(token);
        c.setCookies.add(SESSION_COOKIE + "=deleted; Path=/; Max-Age=0");
        return map("logged_out", true);
    }

    // ---- registration ----

    private Map<String, Object> registerStart(Call c) {
        String nationalNo = c.need("national_no", "Please enter your national number");
        String idNo = c.p("id_no"); // the app hides its ID number field and sends it empty
        String phone = c.need("phone", "Please enter your phone number");
        if (!nationalNo.matches("[12]\\d{11}")) throw new Fail("The national number must be 12 digits starting with 1 or 2");
        if (!phone.matches("09[24]\\d{7}")) throw new Fail("The phone number must be 10 digits starting with 094 or 092");
        Citizen citizen = citizens.get(nationalNo);
        if (citizen == null || (idNo != null && !citizen.idNo.equals(idNo)) || !citizen.phone.equals(phone)) {
            throw new Fail("The national number, ID number and phone number do not match the civil registry");
        }
        if (userOf(citizen) != null) throw new Fail("This national number already has a GPay account");
        Registration r = new Registration();
        r.citizen = citizen;
        r.seen = System.currentTimeMillis();
        issueCookie(c, REG_COOKIE, registrations, r);
        sendSms(r);
        return map("phone", citizen.phone, "sms_sent", true);
    }

    private Registration registration(Call c) {
        String token = c.cookies.get(REG_COOKIE);
        Registration r = token == null ? null : registrations.get(token);
        if (r == null || System.currentTimeMillis() - r.seen > 15 * 60_000L) {
            if (token != null) registrations.remove(token);
            throw new Fail("Your registration has expired, please start again");
        }
        r.seen = System.currentTimeMillis();
        return r;
    }

    private Map<String, Object> confirmSms(Call c) {
        Registration r = registration(c);
        if (r.wrong >= 5) throw new Fail("Too many wrong codes, please ask for a new SMS");
        String pin = c.p("sms_pin");
        if (pin == null || !pin.equals(r.pin)) {
            r.wrong++;
            throw new Fail("Wrong SMS code");
        }
        r.confirmed = true;
        String[] n = r.citizen.names;
        return map("DATASET", dataset(List.of(map("FirstName", n[0], "SecondName", n[1], "ThirdName", n[2], "FourthName", n[3]))));
    }

    private Map<String, Object> resendSms(Call c) {
        Registration r = registration(c);
        sendSms(r);
        return map("phone", r.citizen.phone, "sms_sent", true);
    }

    private void sendSms(Registration r) {
        r.pin = digits(6);
        r.wrong = 0;
        lastSms.put(r.citizen.phone, r.pin);
        System.out.println("[backend] SMS to " + r.citizen.phone + ": Your GPay verification code is " + r.pin);
    }

    private Map<String, Object> registerFinish(Call c) {
        Registration r = registration(c);
        if (!r.confirmed) throw new Fail("Please confirm the SMS code first");
        String username = c.need("username", "Please enter a username");
        String password = c.need("password", "Please enter a password");
        String pin = c.need("pin", "Please enter a PIN");
        if (!username.matches("\\p{L}[\\p{L}\\d._]{5,}")) {
            throw new Fail("The username must be at least 6 letters or digits and start with a letter");
        }
        if (users.containsKey(lower(username))) throw new Fail("This username is already taken");
        if (password.length() < 8 || !password.matches(".*\\p{L}.*") || !password.matches(".*\\d.*")) {
            throw new Fail("The password must be at least 8 characters with a letter and a digit");
        }
        if (!pin.matches("\\d{6}")) throw new Fail("The PIN must be 6 digits");
        if (userOf(r.citizen) != null) throw new Fail("This national number already has a GPay account");
        User u = newUser(r.citizen, username, password, pin);
        registrations.remove(c.cookies.get(REG_COOKIE));
        c.setCookies.add(REG_COOKIE + "=deleted; Path=/; Max-Age=0");
        return map("user_name", u.username, "name", u.citizen.fullName());
    }

    // ---- accounts ----

    private Map<String, Object> linkRequests(User u) {
        List<Object> rows = new ArrayList<>();
        for (Link l : u.links) {
            // [affiliation id, bank name, requested at, approved at (null while in process)]
            rows.add(Arrays.asList(l.bank.id, l.bank.en, TIME.format(Instant.ofEpochMilli(l.requested)),
                    l.approved == null ? null : TIME.format(Instant.ofEpochMilli(l.approved))));
        }
        return map("DATASET", dataset(rows));
    }

    private Map<String, Object> requestLink(Call c, User u) {
        String id = c.need("affiliation_id", "Please choose a bank");
        Bank bank;
        try {
            bank = banks.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            bank = null;
        }
        if (bank == null) throw new Fail("Unknown bank");
        for (Link l : u.links) {
            if (l.bank == bank) {
                throw new Fail(l.approved != null ? "Your accounts at " + bank.en + " are already linked"
                        : "Your link request for " + bank.en + " is already in process");
            }
        }
        addLink(u, bank);
        if (linkApprovalSeconds >= 0) {
            String username = u.username;
            int bankId = bank.id;
            bankClock.schedule(() -> approveLink(username, bankId), linkApprovalSeconds, TimeUnit.SECONDS);
        }
        return map("affiliation_id", bank.id, "status", "in process");
    }

    /** The user's accounts at banks whose link is approved, in seed order. */
    private List<Account> visibleAccounts(User u) {
        List<Account> list = new ArrayList<>();
        for (Account a : u.citizen.accounts) {
            for (Link l : u.links) {
                if (l.bank == a.bank && l.approved != null) list.add(a);
            }
        }
        return list;
    }

    private Account ownAccount(User u, String id) {
        for (Account a : visibleAccounts(u)) {
            if (a.id.equals(id)) return a;
        }
        throw new Fail("Account not found: " + id);
    }

    private Map<String, Object> bankAccounts(User u) {
        List<Object> rows = new ArrayList<>();
        for (Account a : visibleAccounts(u)) {
            rows.add(map("bank_account_id", a.id, "acc_type", a.type, "balance", money(a.balance),
                    "affiliation_id", a.bank.id, "bank_name", a.bank.en));
        }
        return map("DATASET", dataset(rows));
    }

    /** Newest first, pages of 20; with a timestamp, the rows older than it. */
    private Map<String, Object> statement(Call c, User u) {
        Account a = ownAccount(u, c.need("account_id", "Please choose an account"));
        String stamp = c.p("timestamp");
        long before = Long.MAX_VALUE;
        if (stamp != null) {
            try {
                before = new BigDecimal(stamp).longValue();
            } catch (NumberFormatException e) {
                throw new Fail("Invalid timestamp");
            }
        }
        List<Object> rows = new ArrayList<>();
        for (int i = a.rows.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            Row r = a.rows.get(i);
            if (r.ts >= before) continue;
            rows.add(map("timestamp", String.valueOf(r.ts), "datetime", TIME.format(Instant.ofEpochMilli(r.ts)),
                    "description", r.description, "amount", money(r.amount), "balance", money(r.balance)));
        }
        return map("DATASET", dataset(rows), "account_id", a.id, "balance", money(a.balance));
    }

    private Map<String, Object> localTransfer(Call c, User u) {
        Account from = ownAccount(u, c.need("from_account", "Please choose the account to transfer from"));
        Account to = ownAccount(u, c.need("to_account", "Please choose the account to transfer to"));
        if (from == to) throw new Fail("Please choose two different accounts");
        BigDecimal amount = amount(c.p("amount"));
        if (amount.compareTo(from.balance) > 0) throw new Fail("Insufficient balance");
        String receipt = receipt();
        move(from, to, amount, "Transfer out - to " + to.id + " receipt " + receipt,
                "Transfer in - from " + from.id + " receipt " + receipt);
        return map("receipt_no", receipt, "amount", money(amount),
                "from_balance", money(from.balance), "to_balance", money(to.balance));
    }

    private Map<String, Object> userPublicInfo(Call c) {
        User u = users.get(lower(c.need("username", "Please enter a username")));
        if (u == null) throw new Fail("User not found");
        Map<String, Object> data = map("user_name", u.username, "gateway_id", u.gatewayId,
                "ussd_gateway_id", u.ussdGatewayId, "ussd_verification_code", u.ussdCode);
        if ("1".equals(c.p("with_balance")) && sessionUser(c) == u) {
            BigDecimal total = BigDecimal.ZERO;
            for (Account a : visibleAccounts(u)) total = total.add(a.balance);
            data.put("balance", money(total));
        }
        return data;
    }

    // ---- payment requests ----

    private Map<String, Object> addPaymentRequest(Call c, User u) {
        BigDecimal amount = amount(c.p("amount"));
        String description = c.p("description");
        String payerName = c.p("payer_username");
        User payer = null;
        if (payerName != null) {
            payer = users.get(lower(payerName));
            if (payer == null) throw new Fail("There is no user named " + payerName);
            if (payer == u) throw new Fail("You cannot request a payment from yourself");
        }
        List<Account> own = visibleAccounts(u);
        if (own.isEmpty()) throw new Fail("Link a bank account before requesting payments");
        PayRequest r = new PayRequest();
        r.id = nextRequestId++;
        r.time = System.currentTimeMillis();
        r.requester = u;
        r.payer = payer;
        r.account = own.get(0);
        r.amount = amount;
        r.description = description == null ? "" : description;
        requests.put(r.id, r);
        System.out.println("[backend] payment request " + r.id + " from " + u.username);
        return map("request_id", String.valueOf(r.id), "request_time", r.time, "amount", money(amount),
                "description", r.description, "payer_username", payer == null ? null : payer.username);
    }

    private Map<String, Object> paymentRequests(User u) {
        List<Object> rows = new ArrayList<>();
        for (PayRequest r : newestFirst()) {
            if (r.requester != u) continue;
            // [request_id, request_time (ms), amount, description, is_payed, pay_time (ms or null), requester_user_no]
            rows.add(Arrays.asList(String.valueOf(r.id), r.time, money(r.amount), r.description, r.paid, r.payTime,
                    String.valueOf(u.no)));
        }
        return map("DATASET", dataset(rows));
    }

    private PayRequest ownRequest(Call c, User u) {
        PayRequest r = requests.get(requestId(c.p("request_id")));
        if (r == null || (r.requester != u && r.payer != u)) throw new Fail("Payment request not found");
        return r;
    }

    /** The QR the requester shows: the app encodes this data object as it is. */
    private Map<String, Object> payQr(Call c, User u) {
        PayRequest r = ownRequest(c, u);
        if (r.requester != u) throw new Fail("Payment request not found");
        return map("request_id", String.valueOf(r.id), "requester_username", u.username, "account_id", r.account.id,
                "amount", money(r.amount), "description", r.description);
    }

    private Map<String, Object> isRequestPayed(Call c, User u) {
        PayRequest r = ownRequest(c, u);
        return map("DATASET", dataset(List.of(map("request_id", String.valueOf(r.id), "is_payed", r.paid,
                "pay_time", r.payTime))));
    }

    private Map<String, Object> assignedRequests(User u) {
        List<Object> rows = new ArrayList<>();
        for (PayRequest r : newestFirst()) {
            if (r.payer != u || r.paid) continue;
            rows.add(map("request_id", String.valueOf(r.id), "request_time", r.time, "amount", money(r.amount),
                    "description", r.description, "requester_username", r.requester.username,
                    "requester_name", r.requester.citizen.fullName()));
        }
        return map("DATASET", dataset(rows));
    }

    /** By request_id and the requester's username, or (USSD path) request_id and the receiving account. */
    private PayRequest findRequest(Call c) {
        PayRequest r = requests.get(requestId(c.p("request_id")));
        String account = c.p("account_id");
        String requester = c.p("requester_username");
        if (r != null && account != null && !"0".equals(account)) {
            if (r.account.id.equals(account)) return r;
        } else if (r != null && requester != null) {
            if (r.requester.username.equalsIgnoreCase(requester) || r.account.id.equals(requester)) return r;
        }
        throw new Fail("Payment request not found");
    }

    private Map<String, Object> requestInfo(Call c) {
        PayRequest r = findRequest(c);
        return map("DATASET", dataset(List.of(map("request_id", String.valueOf(r.id),
                "requester_name", r.requester.citizen.fullName(), "requester_username", r.requester.username,
                "account_id", r.account.id, "amount", money(r.amount), "description", r.description,
                "request_time", r.time, "is_payed", r.paid))));
    }

    /** The payer named by the request, checked by PIN; a session of another user is refused. */
    private User payer(Call c) {
        String name = c.need("payer", "Please log in first");
        User payer = users.get(lower(name));
        if (payer == null) throw new Fail("Unknown payer: " + name);
        User session = sessionUser(c);
        if (session != null && session != payer) throw new Fail("The payer is not the logged-in user");
        return payer;
    }

    private void checkPin(Call c, User payer) {
        String pin = c.p("pin");
        if (pin == null) throw new Fail("Please enter your PIN");
        if (!pin.equals(payer.pin)) throw new Fail("Wrong PIN");
    }

    private Account payFrom(User payer, BigDecimal amount) {
        List<Account> own = visibleAccounts(payer);
        if (own.isEmpty()) throw new Fail("You have no linked bank account to pay from");
        Account from = own.get(0);
        if (amount.compareTo(from.balance) > 0) throw new Fail("Insufficient balance");
        return from;
    }

    private Map<String, Object> pay(Call c) {
        User payer = payer(c);
        PayRequest r = findRequest(c);
        checkPin(c, payer);
        if (r.paid) throw new Fail("This request has already been paid");
        if (r.requester == payer) throw new Fail("You cannot pay your own request");
        if (r.payer != null && r.payer != payer) throw new Fail("This request is assigned to another user");
        Account from = payFrom(payer, r.amount);
        String receipt = receipt();
        long ts = move(from, r.account, r.amount,
                "Payment request - #" + r.id + " to " + r.requester.username + " receipt " + receipt,
                "Payment received - request #" + r.id + " from " + payer.username + " receipt " + receipt);
        r.paid = true;
        r.payTime = ts;
        r.paidBy = payer;
        r.receipt = receipt;
        push(r.requester, 1, receipt, r.amount, ts, r.account.label(), String.valueOf(r.id), (byte) 2);
        return map("receipt_no", receipt, "request_id", String.valueOf(r.id), "amount", money(r.amount),
                "pay_time", ts, "balance", money(from.balance));
    }

    private Map<String, Object> payToGateway(Call c) {
        User payer = payer(c);
        String gatewayId = c.need("gateway_id", "Please enter a gateway id");
        User owner = gatewayOwner(gatewayId);
        if (owner == null) throw new Fail("Unknown gateway: " + gatewayId);
        checkPin(c, payer);
        if (owner == payer) throw new Fail("You cannot pay your own gateway");
        BigDecimal amount = amount(c.p("amount"));
        List<Account> ownerAccounts = visibleAccounts(owner);
        if (ownerAccounts.isEmpty()) throw new Fail("This gateway cannot receive payments now");
        Account from = payFrom(payer, amount);
        Account to = ownerAccounts.get(0);
        String description = c.p("description");
        String note = description == null ? "" : " (" + description + ")";
        String receipt = receipt();
        long ts = move(from, to, amount, "Gateway payment - to " + owner.username + note + " receipt " + receipt,
                "Gateway payment received - from " + payer.username + note + " receipt " + receipt);
        push(owner, 1, receipt, amount, ts, to.label(), gatewayId, (byte) 1);
        return map("receipt_no", receipt, "gateway_id", gatewayId, "user_name", owner.username,
                "amount", money(amount), "pay_time", ts, "balance", money(from.balance));
    }

    // ---- money ----

    /** Moves money (from null = money coming in from the bank) and writes a statement row on each side. */
    private long move(Account from, Account to, BigDecimal amount, String fromText, String toText) {
        long ts = stamp();
        if (from != null) {
            from.balance = from.balance.subtract(amount);
            from.rows.add(row(ts, fromText, amount.negate(), from.balance));
        }
        to.balance = to.balance.add(amount);
        to.rows.add(row(ts, toText, amount, to.balance));
        return ts;
    }

    private static Row row(long ts, String description, BigDecimal amount, BigDecimal balance) {
        Row r = new Row();
        r.ts = ts;
        r.description = description;
        r.amount = amount;
        r.balance = balance;
        return r;
    }

    static BigDecimal amount(String s) {
        if (s == null) throw new Fail("Please enter an amount");
        BigDecimal a;
        try {
            a = new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail("Invalid amount: " + s);
        }
        if (a.signum() <= 0) throw new Fail("The amount must be more than zero");
        if (a.stripTrailingZeros().scale() > 3) throw new Fail("The amount can have at most 3 decimals");
        if (a.compareTo(MAX_AMOUNT) > 0) throw new Fail("The amount is too large");
        return a.setScale(3, RoundingMode.UNNECESSARY);
    }

    static String money(BigDecimal a) { return a.setScale(3, RoundingMode.HALF_UP).toPlainString(); }

    // ---- notifications ----

    private void push(User to, int code, String receipt, BigDecimal amount, long ts, String accountName,
                      String referenceNo, byte referenceOp) {
        String device = to.deviceId;
        pendingPushes.add(() -> {
            Notifier n = notifier;
            if (n == null) return;
            try {
                n.push(device, code, receipt, amount, ts, accountName, referenceNo, referenceOp);
            } catch (RuntimeException e) {
                System.out.println("[backend] push to " + device + " failed: " + e);
            }
        });
    }

    /** Pushes outside the lock, so a slow notifier does not hold up other requests. */
    private void firePushes() {
        List<Runnable> todo;
        synchronized (this) {
            todo = new ArrayList<>(pendingPushes);
            pendingPushes.clear();
        }
        todo.forEach(Runnable::run);
    }

    // ---- small helpers ----

    private User userOf(Citizen citizen) {
        for (User u : users.values()) {
            if (u.citizen == citizen) return u;
        }
        return null;
    }

    private User gatewayOwner(String gatewayId) {
        for (User u : users.values()) {
            if (u.gatewayId != null && u.gatewayId.equals(gatewayId)) return u;
        }
        return null;
    }

    private List<PayRequest> newestFirst() {
        List<PayRequest> list = new ArrayList<>(requests.values());
        java.util.Collections.reverse(list);
        return list;
    }

    private static long requestId(String s) {
        try {
            return s == null ? -1 : new BigDecimal(s).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    /** Strictly increasing milliseconds, so a timestamp names one statement row. */
    private long stamp() {
        long t = System.currentTimeMillis();
        lastStamp = Math.max(t, lastStamp + 1);
        return lastStamp;
    }

    private String receipt() { return String.format("R%08d", nextReceipt++); }

    private static String lower(String s) { return s == null ? null : s.trim().toLowerCase(java.util.Locale.ROOT); }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Map<String, Object> dataset(List<?> rows) {
        return map("rows", rows, "datasetinfo", map("rowCount", rows.size()));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
