// Stand-in for the planner server (AppSettings.websiteUrl, https://planner.example): a small working
// HTTP server on 127.0.0.1 that speaks the protocol CloudSync, CloudCalendarSync, SharingController,
// CloudLogin, Feedback and mSyncService_Data send (/ajaxServer/*.php, /remote/*.php). It keeps
// accounts, rows, sharings and the sharings log in memory. Its purchase check never finds a purchase.
package plannerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves each HTTP request by reading the body, collapsing repeated slashes in the path, and
 * routing it while holding the instance lock, so every handler and the public read methods see one
 * consistent set of maps. Any exception thrown while reading or handling becomes the text reply
 * ERROR with status 200; only the reply NOT FOUND gets status 404. Per-user calls authenticate
 * through auth with an email and token, and whether a user can see a row is decided by
 * visibleStamp, which covers owned rows, shared rows and their children. Sync replies filter by
 * that stamp, and row ids come from one counter shared by all tables.
 */
public class PlannerServer {

    /** Every table the sync reply carries, in the client's names. */
    static final String[] TABLES = {"goals", "tasks", "appointments", "appointments_google", "sparetime", "notes",
            "categories", "assignedtime", "ass_notes", "ass_contacts", "ass_attachments", "ass_location", "subtasks",
            "taskevents", "sharings", "sharings_log", "goal_spans", "reminders", "goal_parents_app_cp", "birthdays",
            "stickers", "progress_reports", "progress_items", "isotimer_calendars", "isotimer_events"};

    /** /remote/sync_<name>.php -> table. */
    static final Map<String, String> SINGLE = new HashMap<>();

    static {
        String[] pairs = {"task", "tasks", "appointment", "appointments", "goal", "goals", "sparetime", "sparetime",
                "note", "notes", "category", "categories", "assignedtime", "assignedtime", "ass_note", "ass_notes",
                "ass_contact", "ass_contacts", "subtask", "subtasks", "goalspan", "goal_spans",
                "ass_attachments", "ass_attachments", "ass_location", "ass_location", "reminder", "reminders",
                "taskevents", "taskevents", "goalparent", "goal_parents_app_cp", "stickers", "stickers",
                "birthdays", "birthdays", "progress_reports", "progress_reports", "progress_items", "progress_items",
                "appointments_google", "appointments_google", "isotimer_calendars", "isotimer_calendars",
                "isotimer_events", "isotimer_events"};
        for (int i = 0; i < pairs.length; i += 2) {
            SINGLE.put(pairs[i], pairs[i + 1]);
        }
    }

    static class User {
        long id;
        String email;
        String password;
        /** One token pair per logged-in device: token -> refresh token. */
        final Map<String, String> tokens = new HashMap<>();
        final List<String> outdated = new ArrayList<>();
        String challenge;
    }

    static class Row {
        long id;
        long owner;
        String stamp;
        JSONObject data;
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Map<Long, Row>> rows = new HashMap<>();
    final List<String> feedback = new ArrayList<>();
    final List<String> purchaseClaims = new ArrayList<>();
    final List<String> passwordResets = new ArrayList<>();
    final Map<String, JSONArray> content = new LinkedHashMap<>();
    long nextUserId = 1;
    long nextRowId = 1;
    final SecureRandom random = new SecureRandom();
    HttpServer http;

    public PlannerServer() {
        for (String t : TABLES) {
            rows.put(t, new LinkedHashMap<Long, Row>());
        }
        for (String k : new String[]{"languages", "suggestions", "concepts", "bullets", "bulletentries", "info"}) {
            content.put(k, new JSONArray());
        }
        try {
            content.get("languages").put(new JSONObject().put("isoCode", "en").put("title", "English")
                    .put("languageID", "1").put("dateGT", "2010-01-01 00:00:00"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public PlannerServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        PlannerServer s = new PlannerServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("planner server stand-in at " + s.getUrl());
    }

    // ---------- read access for tests and the start command ----------

    /** True once the email has signed up (an invited-only address has no password yet). */
    public synchronized boolean hasAccount(String email) {
        User u = users.get(email);
        return u != null && u.password != null;
    }

    public synchronized List<JSONObject> rowsOf(String email, String table) {
        List<JSONObject> out = new ArrayList<>();
        User u = users.get(email);
        if (u != null) {
            for (Row r : rows.get(table).values()) {
                if (visibleStamp(u, table, r) != null) {
                    out.add(r.data);
                }
            }
        }
        return out;
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Emails that asked for a password reset (a real server would mail them a link). */
    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(passwordResets);
    }

    // ---------- HTTP ----------

    void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            synchronized (this) {
                reply = route(path, body);
            }
        } catch (Exception e) {
            reply = "ERROR";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(reply.equals("NOT FOUND") ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        return bo.toString("UTF-8");
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            m.put(k, v);
        }
        return m;
    }

    String route(String path, String body) throws Exception {
        switch (path) {
            case "/ajaxServer/login_app_request_challenge.php": return challenge(form(body));
            case "/ajaxServer/login_app.php": return login(form(body));
            case "/ajaxServer/signup_app.php": return signup(form(body));
            case "/ajaxServer/forgot_password.php": return forgotPassword(form(body));
            case "/ajaxServer/invite_user.php": return invite(form(body));
            case "/remote/Tokens/refreshToken.php": return refresh(new JSONObject(body));
            case "/remote/sync.php": return sync(form(body), false);
            case "/remote/_sync_isocal.php": return sync(form(body), true);
            case "/remote/sync_fetchByCloudID.php": return fetchByCloudId(form(body));
            case "/remote/sync_batch.php": return batch(new JSONObject(body));
            case "/remote/sync_delete.php": return delete(new JSONObject(body), false);
            case "/remote/sync_delete_all.php": return delete(new JSONObject(body), true);
            case "/remote/check_purchase.php": return "NOT_PURCHASED";
            case "/remote/update_purchase.php": return updatePurchase(new JSONObject(body));
            case "/remote/feedback.php": feedback.add(form(body).get("Feedback")); return "OK";
            case "/remote/sync_languages.php": return content(form(body), "strDateLanguages", "languages");
            case "/remote/sync_suggestions.php": return content(form(body), "strDateSuggestions", "suggestions");
            case "/remote/sync_conc_bull_bullentries_info.php": return helpContent(form(body));
            default:
                if (path.startsWith("/remote/sync_") && path.endsWith(".php")) {
                    String t = SINGLE.get(path.substring("/remote/sync_".length(), path.length() - 4));
                    if (t != null) return single(t, new JSONObject(body));
                }
                return "NOT FOUND";
        }
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    static String b64decode(String s) {
        return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    User newUser(String email) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        users.put(email, u);
        return u;
    }

    String tokens(User u) throws JSONException {
        String token = newToken();
        String refresh = newToken();
        u.tokens.put(token, refresh);
        return new JSONObject().put("token", token).put("refreshToken", refresh).put("user_id", u.id).toString();
    }

    // ---------- accounts ----------

    String challenge(Map<String, String> p) {
        String email = p.get("email");
        if (email == null || email.isEmpty()) return "ERROR";
        User u = users.get(email);
        String c = newToken();
        if (u != null) u.challenge = c;
        return c;
    }

    String login(Map<String, String> p) throws JSONException {
        User u = users.get(p.get("email"));
        if (u == null) return "EMAIL NOT FOUND";
        if (u.password == null) return "NO HASH SET";
        String given = p.get("password");
        if (u.challenge == null || given == null || given.isEmpty()) return "WRONG PASSWORD";
        String plain = b64decode(given);
        String c = u.challenge;
        u.challenge = null;
        if (!plain.equals(c + u.password)) return "WRONG PASSWORD";
        return tokens(u);
    }

    String signup(Map<String, String> p) throws JSONException {
        boolean enc = "true".equals(p.get("doencrypt"));
        String email = enc ? b64decode(p.get("email")) : p.get("email");
        String password = enc ? b64decode(p.get("password")) : p.get("password");
        if (email.isEmpty() || password.isEmpty()) return "ERROR";
        User u = users.get(email);
        if (u != null && u.password != null) return "ACCOUNT EXISTS";
        if (u == null) u = newUser(email);
        u.password = password;
        return tokens(u);
    }

    String forgotPassword(Map<String, String> p) {
        User u = users.get(p.get("email"));
        if (u == null || u.password == null) return "NO USER";
        passwordResets.add(u.email);
        return "RESULT OK";
    }

    String refresh(JSONObject p) throws JSONException {
        User u = users.get(p.optString("email"));
        if (u == null) return "EMAIL NOT FOUND";
        String r = p.optString("token_r");
        for (Map.Entry<String, String> e : u.tokens.entrySet()) {
            if (e.getValue().equals(r)) {
                u.outdated.add(e.getKey());
                u.tokens.remove(e.getKey());
                return tokens(u);
            }
        }
        return "TOKEN NOT FOUND";
    }

    /** The caller, or null with the error text in err[0]. */
    User auth(String email, String token, String[] err) {
        User u = users.get(email);
        if (u == null) {
            err[0] = "EMAIL NOT FOUND";
            return null;
        }
        if (token != null && u.tokens.containsKey(token)) return u;
        err[0] = u.outdated.contains(token) ? "TOKEN OUTDATED" : "WRONG_TOKEN";
        return null;
    }

    String updatePurchase(JSONObject p) {
        purchaseClaims.add(b64decode(p.optString("email")) + " " + p.optString("productID"));
        return "OK";
    }

    // ---------- rows ----------

    static String tableOf(String tableType) {
        if (tableType.equals("type_diary")) return "notes";
        if (tableType.equals("calendars")) return "appointments";
        return tableType;
    }

    /** The stamp under which u sees r (the later of the row's and the granting sharing's), or null. */
    String visibleStamp(User u, String table, Row r) {
        if (r.owner == u.id) return r.stamp;
        if (table.equals("sharings")) {
            return (r.data.optLong("user_id") == u.id || r.data.optLong("shared_user_id") == u.id) ? r.stamp : null;
        }
        if (table.equals("sharings_log")) {
            return ("," + r.data.optString("audience") + ",").contains("," + u.id + ",") ? r.stamp : null;
        }
        for (Row s : rows.get("sharings").values()) {
            JSONObject d = s.data;
            if (d.optString("status").equals("DECLINED")) continue;
            if (d.optLong("shared_user_id") != u.id && d.optLong("user_id") != u.id) continue;
            String tt = d.optString("table_type");
            String t = tableOf(tt);
            String aid = d.optString("assId");
            boolean match = (table.equals(t) && String.valueOf(r.id).equals(aid))
                    || (t.equals("goals") && table.equals("tasks") && r.data.optString("assGoalId").equals(aid))
                    || (t.equals("tasks") && table.equals("subtasks") && r.data.optString("parent").equals(aid))
                    || (table.startsWith("ass_") && r.data.optString("parent").equals(aid)
                        && tableOf(r.data.optString("type")).equals(t));
            if (match) return r.stamp.compareTo(s.stamp) >= 0 ? r.stamp : s.stamp;
        }
        return null;
    }

    Row find(User u, String table, String cloudId) {
        try {
            Row r = rows.get(table).get(Long.parseLong(cloudId.trim()));
            return (r != null && visibleStamp(u, table, r) != null) ? r : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Stores one row sent by u and gives its cloud id. */
    long store(User u, String table, JSONObject in) throws JSONException {
        Row r = find(u, table, in.optString("cloudID"));
        if (table.equals("sharings") || table.equals("sharings_log")) {
            // Sharings are made by invites; a client only moves a sharing's status (accept/decline).
            if (r == null) return 0;
            if (table.equals("sharings") && in.has("status")) {
                r.data.put("status", in.getString("status")).put("date", in.optString("date", now()));
                r.stamp = now();
            }
            return r.id;
        }
        if (r == null) {
            r = new Row();
            r.id = nextRowId++;
            r.owner = u.id;
            rows.get(table).put(r.id, r);
        } else if (r.data.optString("date").compareTo(in.optString("date")) > 0) {
            return r.id; // the server holds a newer version
        }
        JSONObject d = new JSONObject(in.toString());
        // columns the server names differently from the app's tables
        if (table.equals("tasks") || table.equals("appointments")) {
            d.put("color_bg", d.optString("color"));
        } else if (table.equals("isotimer_events")) {
            d.put("assGoalId", d.optString("assgoalid")).put("eventColor", d.optString("event_color"));
        }
        d.put("_id", String.valueOf(r.id)).put("cloudID", String.valueOf(r.id));
        r.data = d;
        r.stamp = now();
        return r.id;
    }

    String sync(Map<String, String> p, boolean calendarsOnly) throws JSONException {
        String[] err = new String[1];
        User u = auth(p.get("email"), p.get("token"), err);
        if (u == null) return err[0];
        String since = "2010-01-01 00:00:00";
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith("strDate") && e.getValue() != null && !e.getValue().isEmpty()) {
                since = e.getValue();
            }
        }
        JSONObject out = new JSONObject();
        for (String t : TABLES) {
            if (calendarsOnly && !t.startsWith("isotimer_")) continue;
            JSONArray a = new JSONArray();
            for (Row r : rows.get(t).values()) {
                String stamp = visibleStamp(u, t, r);
                if (stamp != null && (calendarsOnly || stamp.compareTo(since) >= 0)) a.put(r.data);
            }
            out.put(t, a);
        }
        out.put("cloudUserID", u.id);
        return out.toString();
    }

    String fetchByCloudId(Map<String, String> p) throws JSONException {
        String[] err = new String[1];
        User u = auth(p.get("email"), p.get("token"), err);
        if (u == null) return err[0];
        String t = p.get("table");
        if (t == null || !rows.containsKey(t)) return "[]";
        Row r = find(u, t, p.get("cloudID") == null ? "" : p.get("cloudID"));
        if (r == null) return "[]";
        return new JSONObject().put(t, new JSONArray().put(r.data)).toString();
    }

    String batch(JSONObject p) throws JSONException {
        String[] err = new String[1];
        User u = auth(p.optString("email"), p.optString("token"), err);
        if (u == null) return err[0];
        JSONObject in = p.optJSONObject("myBatch");
        JSONObject out = new JSONObject();
        for (String t : TABLES) {
            JSONArray sent = in == null ? null : in.optJSONArray(t);
            JSONArray ids = new JSONArray();
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject row = sent.optJSONObject(i);
                if (row == null) continue;
                long id = store(u, t, row);
                if (id > 0) {
                    String local = row.optString("_id", row.optString("event_id", row.optString("CalProv_id")));
                    ids.put(new JSONObject().put("egoTimer_rowId", local).put("cloudId", String.valueOf(id)));
                }
            }
            out.put(t, ids);
        }
        out.put("remoteSyncTimeStamp", now());
        return out.toString();
    }

    String single(String table, JSONObject p) throws JSONException {
        String[] err = new String[1];
        User u = auth(p.optString("email"), p.optString("token"), err);
        if (u == null) return err[0];
        JSONObject row = p.optJSONObject("myList");
        if (row == null) return "Error: no row";
        long id = store(u, table, row);
        return id > 0 ? String.valueOf(id) : "Error: unknown row";
    }

    String delete(JSONObject p, boolean all) {
        String[] err = new String[1];
        User u = auth(p.optString("email"), p.optString("token"), err);
        if (u == null) return err[0];
        Map<Long, Row> t = rows.get(p.optString("table"));
        if (t == null) return "Error: unknown table";
        if (all) {
            t.values().removeIf(r -> r.owner == u.id);
        } else {
            Row r = find(u, p.optString("table"), p.optString("cloudID"));
            if (r == null || r.owner != u.id) return "Error: no such row";
            t.remove(r.id);
        }
        return "RESULT_OK";
    }

    // ---------- sharing ----------

    Row addRow(String table, long owner, JSONObject data) throws JSONException {
        Row r = new Row();
        r.id = nextRowId++;
        r.owner = owner;
        r.stamp = now();
        data.put("_id", String.valueOf(r.id)).put("cloudID", String.valueOf(r.id));
        r.data = data;
        rows.get(table).put(r.id, r);
        return r;
    }

    /** Users taking part in the sharings of one item, comma separated. */
    String parties(String assId, String tableType, long actor) {
        StringBuilder sb = new StringBuilder().append(actor);
        for (Row s : rows.get("sharings").values()) {
            if (s.data.optString("assId").equals(assId) && s.data.optString("table_type").equals(tableType)) {
                for (String k : new String[]{"user_id", "shared_user_id"}) {
                    String id = s.data.optString(k);
                    if (!("," + sb + ",").contains("," + id + ",")) sb.append(',').append(id);
                }
            }
        }
        return sb.toString();
    }

    void log(User actor, String assId, String tableType, String log, String predicate, String comment,
             String audience) throws JSONException {
        String n = now();
        addRow("sharings_log", actor.id, new JSONObject().put("user_id", actor.id).put("user_name", actor.email)
                .put("assId", assId).put("table_type", tableType).put("log", log).put("predicate", predicate)
                .put("comment", comment).put("status", "new").put("affected_users", audience)
                .put("audience", audience).put("log_date", n).put("date", n));
    }

    String invite(Map<String, String> p) throws JSONException {
        if (p.containsKey("createLogEntry")) {
            User actor = null;
            for (User x : users.values()) {
                if (String.valueOf(x.id).equals(p.get("user_id"))) actor = x;
            }
            if (actor == null) return "Error: no user";
            String tt = p.get("table_type");
            log(actor, p.get("rowId"), tt, p.get("log"), "", p.get("comment"), parties(p.get("rowId"), tt, actor.id));
            return "OK";
        }
        String[] err = new String[1];
        User u = auth(p.get("email"), p.get("token"), err);
        if (u == null) return err[0];
        String tt = p.get("table_type");
        if (p.containsKey("acceptInvite")) {
            String aid = p.get("assId");
            for (Row s : rows.get("sharings").values()) {
                JSONObject d = s.data;
                if (d.optLong("shared_user_id") == u.id && d.optString("assId").equals(aid)
                        && d.optString("table_type").equals(tt)) {
                    boolean yes = "true".equals(p.get("acceptInvite"));
                    d.put("status", yes ? "ACCEPTED" : "DECLINED").put("date", now());
                    s.stamp = now();
                    log(u, aid, tt, yes ? "SHARE_ACCEPTED" : "SHARE_DECLINED", d.optString("share_type"), "",
                            parties(aid, tt, u.id));
                    return "OK";
                }
            }
            return "Error: no invitation";
        }
        String aid = p.get("rowId");
        if (p.containsKey("comment")) {
            if (find(u, tableOf(tt), aid) == null) return "Error: no such row";
            log(u, aid, tt, "COMMENT", "", p.get("comment"), parties(aid, tt, u.id));
            return "OK";
        }
        if (find(u, tableOf(tt), aid) == null) return "cloudIDNotExists";
        String email = p.get("shared_user_email");
        if (email == null || email.isEmpty()) return "Error: no user";
        User v = users.containsKey(email) ? users.get(email) : newUser(email);
        String n = now();
        addRow("sharings", u.id, new JSONObject().put("user_id", u.id).put("user_name", u.email)
                .put("sharer_user_email", u.email).put("assId", aid).put("table_type", tt)
                .put("share_type", p.get("share_type")).put("shared_user_id", v.id).put("shared_user_email", email)
                .put("shared_user_name", email).put("status", "PENDING").put("message", p.get("message"))
                .put("shared_date", n).put("date", n));
        log(u, aid, tt, "SHARE_RECEIVED", p.get("share_type"), p.get("message"), String.valueOf(v.id));
        return new JSONObject().put("result", "OK").put("shared_user_id", v.id).toString();
    }

    // ---------- help content (not per user) ----------

    JSONArray since(String key, String date) {
        JSONArray out = new JSONArray();
        JSONArray all = content.get(key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (date == null || date.isEmpty() || o.optString("dateGT").compareTo(date) >= 0) out.put(o);
        }
        return out;
    }

    String content(Map<String, String> p, String dateKey, String key) throws JSONException {
        return new JSONObject().put(key, since(key, p.get(dateKey))).toString();
    }

    String helpContent(Map<String, String> p) throws JSONException {
        return new JSONObject().put("concepts", since("concepts", p.get("strDateConcepts")))
                .put("bullets", since("bullets", p.get("strDateBullets")))
                .put("bulletentries", since("bulletentries", p.get("strDateBulletEntries")))
                .put("info", since("info", p.get("strDateInfo"))).toString();
    }
}
