package stubs.server;

// Stand-in for the conference backend (events.example + conference-api.example): the in-memory
// store behind StubServer. It loads seed.json (one conference group, two conferences), keeps one
// version counter per conference for the app's versioned sync (every write stamps the row with the
// next version; deletes keep the row with status "d"), and holds accounts, tokens, uploads, the
// outbox (mails/SMS/pushes the real backend would send) and the chat event-stream subscribers.

import com.google.gson.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

final class Store {
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");
  /** Public profile keys of an account, shown in participant rows. */
  static final String[] PROFILE = {"nick", "firstName", "lastName", "title", "company", "bio", "photo", "socialFacebook",
      "socialTwitter", "socialGoogle", "socialLinkedin", "contactEmail", "socialYouTube", "socialInstagram",
      "socialXing", "socialEndomondo", "link", "vatId", "contactPhone"};

  final JsonObject group;
  final JsonObject defaults;
  final JsonArray accounts;
  final Map<String, Conf> confs = new LinkedHashMap<>();
  final Map<String, long[]> access = new HashMap<>();      // token -> {userId, expiresAtMillis}
  final Map<String, Integer> refresh = new HashMap<>();    // refresh token -> userId
  final Map<String, Object[]> uploads = new ConcurrentHashMap<>(); // name -> {contentType, bytes}
  final JsonArray outbox = new JsonArray();
  final Map<String, List<BlockingQueue<String>>> streams = new ConcurrentHashMap<>();
  final Map<Integer, String> current = new HashMap<>();    // userId -> last conference slug used
  final long tokenTtlMillis = Long.getLong("stub.tokenTtl", 3600) * 1000L;
  final SecureRandom rnd = new SecureRandom();
  int nextId = 10000;

  /** One conference: its seed object, its lists and its version counter. */
  static final class Conf {
    final String slug;
    final JsonObject c;
    int ver;
    Conf(JsonObject c) { this.c = c; this.slug = s(c.getAsJsonObject("info"), "slug"); }
    JsonObject info() { return c.getAsJsonObject("info"); }
    JsonObject lists() { return obj(c, "lists"); }
    JsonArray list(String k) { return a(lists(), k); }
    List<JsonObject> rows(String k) { List<JsonObject> l = new ArrayList<>(); for (JsonElement e : list(k)) l.add(e.getAsJsonObject()); return l; }
    JsonObject find(String k, int id) {
      for (JsonElement e : list(k)) if (i(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
      return null;
    }
    JsonObject config() { return obj(c, "config"); }
    /** Stamps a row with the next version of this conference. */
    JsonObject touch(JsonObject row) { row.addProperty("version", ++ver); return row; }
    JsonObject del(JsonObject row) { row.addProperty("status", "d"); return touch(row); }
  }

  Store() throws IOException {
    JsonObject seed = JsonParser.parseString(readSeed()).getAsJsonObject();
    expand(seed);
    group = seed.getAsJsonObject("group");
    defaults = obj(seed, "defaults");
    accounts = a(seed, "accounts");
    for (JsonElement e : seed.getAsJsonArray("conferences")) {
      JsonObject c = e.getAsJsonObject();
      for (Map.Entry<String, JsonElement> d : defaults.entrySet()) {   // shared parts, conference wins
        if (!c.has(d.getKey())) c.add(d.getKey(), d.getValue().deepCopy());
        else if (d.getValue().isJsonObject() && c.get(d.getKey()).isJsonObject())
          for (Map.Entry<String, JsonElement> x : d.getValue().getAsJsonObject().entrySet())
            if (!c.getAsJsonObject(d.getKey()).has(x.getKey())) c.getAsJsonObject(d.getKey()).add(x.getKey(), x.getValue().deepCopy());
      }
      Conf conf = new Conf(c);
      confs.put(conf.slug, conf);
      for (Map.Entry<String, JsonElement> l : conf.lists().entrySet())
        for (JsonElement r : l.getValue().getAsJsonArray()) {
          JsonObject row = r.getAsJsonObject();
          if (!row.has("status")) row.addProperty("status", "a");
          conf.touch(row);
          nextId = Math.max(nextId, i(row, "id") + 1);
        }
      for (String k : new String[]{"info", "privacy_policy", "terms"}) conf.touch(obj(c, k));
      for (JsonObject room : conf.rows("chat_rooms")) {          // event-stream topic and token per room
        if (!room.has("chatRoomTopic")) room.addProperty("chatRoomTopic", "chat-" + conf.slug + "-" + i(room, "id"));
        if (!room.has("token")) room.addProperty("token", token("sse"));
      }
    }
    for (JsonElement e : accounts) nextId = Math.max(nextId, i(e.getAsJsonObject(), "id") + 1);
  }

  static String readSeed() throws IOException {
    try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
      if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    for (String p : new String[]{System.getProperty("stub.seed", ""), "stubs/server/seed.json", "seed.json"}) {
      if (!p.isEmpty() && Files.exists(Paths.get(p))) return Files.readString(Paths.get(p));
    }
    throw new FileNotFoundException("seed.json not found on the class path or in stubs/server/");
  }

  // ---- relative dates in the seed: "@1d09:30" = epoch seconds of tomorrow 09:30 (event zone),
  // "@1u09:00" = the same in UTC, "@2D" = date, "@0T10:00" = "yyyy-MM-dd HH:mm:ss", "@now" = now;
  // so the event is always upcoming.
  static final Pattern REL = Pattern.compile("@(-?\\d+)([dDTu])(?:(\\d\\d):(\\d\\d))?|@now");

  static JsonElement rel(String v) {
    Matcher m = REL.matcher(v);
    if (!m.matches()) return null;
    if (m.group(1) == null) return new JsonPrimitive(now());
    LocalDate day = LocalDate.now(ZONE).plusDays(Integer.parseInt(m.group(1)));
    if (m.group(2).equals("D")) return new JsonPrimitive(day.toString());
    LocalDateTime t = day.atTime(m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
    if (m.group(2).equals("T")) return new JsonPrimitive(t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    return new JsonPrimitive(t.atZone(m.group(2).equals("u") ? ZoneOffset.UTC : ZONE).toEpochSecond());
  }

  static JsonElement expand(JsonElement e) {
    if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) { JsonElement r = rel(e.getAsString()); return r == null ? e : r; }
    if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(expand(x.getValue()));
    if (e.isJsonArray()) for (int k = 0; k < e.getAsJsonArray().size(); k++) e.getAsJsonArray().set(k, expand(e.getAsJsonArray().get(k)));
    return e;
  }

  // ---- JSON helpers -------------------------------------------------------------------------
  static int now() { return (int) (System.currentTimeMillis() / 1000L); }

  static JsonObject o(Object... kv) {
    JsonObject o = new JsonObject();
    for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], tree(kv[k + 1]));
    return o;
  }

  static JsonElement tree(Object v) {
    if (v == null) return JsonNull.INSTANCE;
    if (v instanceof JsonElement) return (JsonElement) v;
    if (v instanceof Number) return new JsonPrimitive((Number) v);
    if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
    if (v instanceof Map) { JsonObject o = new JsonObject(); for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.add(String.valueOf(e.getKey()), tree(e.getValue())); return o; }
    if (v instanceof Collection) { JsonArray a = new JsonArray(); for (Object x : (Collection<?>) v) a.add(tree(x)); return a; }
    return new JsonPrimitive(v.toString());
  }

  static String s(JsonElement o, String k) {
    JsonElement e = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(k);
    return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  static double d(JsonElement o, String k) {
    try { return Double.parseDouble(s(o, k).trim()); } catch (Exception x) { return b(o, k) ? 1 : 0; }
  }

  static int i(JsonElement o, String k) { return (int) Math.round(d(o, k)); }

  static boolean b(JsonElement o, String k) {
    String v = s(o, k);
    try { return v.equals("true") || Double.parseDouble(v) != 0; } catch (Exception e) { return false; }
  }

  /** Child object, created when missing. */
  static JsonObject obj(JsonObject o, String k) {
    if (!(o.get(k) instanceof JsonObject)) o.add(k, new JsonObject());
    return o.getAsJsonObject(k);
  }

  /** Child array, created when missing. */
  static JsonArray a(JsonObject o, String k) {
    if (!(o.get(k) instanceof JsonArray)) o.add(k, new JsonArray());
    return o.getAsJsonArray(k);
  }

  /** Ints out of an array, or out of a string holding one ("[1,2]"), or a single number. */
  static List<Integer> ints(JsonElement e) {
    List<Integer> r = new ArrayList<>();
    if (e == null || e.isJsonNull()) return r;
    if (e.isJsonPrimitive()) {
      String v = e.getAsString().trim();
      if (v.startsWith("[")) return ints(JsonParser.parseString(v));
      for (String p : v.split(",")) if (p.trim().matches("-?\\d+")) r.add(Integer.parseInt(p.trim()));
      return r;
    }
    if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) {
      if (x.isJsonObject()) r.add(i(x.getAsJsonObject(), "id"));
      else try { r.add((int) Math.round(x.getAsDouble())); } catch (Exception ignored) { }
    }
    return r;
  }

  static boolean contains(JsonArray a, int id) { return ints(a).contains(id); }

  static void toggle(JsonArray a, int id, boolean on) {
    boolean has = contains(a, id);
    if (on && !has) a.add(id);
    if (!on && has) for (int k = a.size() - 1; k >= 0; k--) if (a.get(k).getAsInt() == id) a.remove(k);
  }

  /** Row copy without server-private keys (those starting with "_"). */
  static JsonObject pub(JsonObject row) {
    JsonObject r = new JsonObject();
    for (Map.Entry<String, JsonElement> e : row.entrySet()) if (!e.getKey().startsWith("_")) r.add(e.getKey(), e.getValue().deepCopy());
    return r;
  }

  String token(String prefix) { return prefix + Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong()); }

  // ---- accounts, tokens, members ------------------------------------------------------------
  JsonObject account(int id) {
    for (JsonElement e : accounts) if (i(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
    return null;
  }

  JsonObject accountByEmail(String email) {
    for (JsonElement e : accounts) if (s(e.getAsJsonObject(), "email").equalsIgnoreCase(email.trim())) return e.getAsJsonObject();
    return null;
  }

  JsonObject issue(int userId) {
    String at = token("at"), rt = token("rt");
    access.put(at, new long[]{userId, System.currentTimeMillis() + tokenTtlMillis});
    refresh.put(rt, userId);
    return o("token", at, "refresh_token", rt);
  }

  /** Participant row of a user in a conference (created when create is set). */
  JsonObject member(Conf c, int uid, boolean create) {
    JsonObject m = c.find("users", uid);
    if (m != null || !create) return m;
    JsonObject acc = account(uid);
    JsonArray groups = new JsonArray();
    JsonArray gl = c.list("groups");
    if (gl.size() > 0) groups.add(i(gl.get(gl.size() - 1).getAsJsonObject(), "id"));
    m = o("id", uid, "is_public", !acc.has("isPublic") || b(acc, "isPublic"), "gamification_points", 0, "checkedIn", 0,
        "tags", new JsonArray(), "status", "a", "_groups", groups,
        "_registrationId", String.format("%s-%05d", s(c.info(), "_regPrefix").isEmpty() ? "REG" : s(c.info(), "_regPrefix"), uid));
    c.list("users").add(m);
    return c.touch(m);
  }

  /** Participant as the app reads it: public account profile plus the conference row. */
  JsonObject participant(Conf c, JsonObject m) {
    JsonObject acc = account(i(m, "id")), p = new JsonObject();
    if (acc != null) for (String k : PROFILE) if (acc.has(k)) p.add(k, acc.get(k).deepCopy());
    for (Map.Entry<String, JsonElement> e : pub(m).entrySet()) p.add(e.getKey(), e.getValue());
    return p;
  }

  /** The logged-in user's own object (user.json, user-with-tags.json). */
  JsonObject userJson(JsonObject acc, Conf c) {
    JsonObject u = pub(acc);
    u.addProperty("participantId", i(acc, "id"));
    JsonObject m = c == null ? null : member(c, i(acc, "id"), false);
    JsonArray groups = new JsonArray();
    if (m != null) {
      for (int g : ints(m.get("_groups"))) {
        JsonObject gr = c.find("groups", g);
        if (gr != null) groups.add(pub(gr));
      }
      u.add("tags", a(m, "tags").deepCopy());
      u.addProperty("isPublic", b(m, "is_public"));
      u.addProperty("gamification_points", i(m, "gamification_points"));
      u.addProperty("registrationId", s(m, "_registrationId"));
      for (String k : new String[]{"hotel", "hotelRoom", "tableNumber", "emailNotifications", "customType", "customType2", "customRegion"})
        if (m.has("_" + k)) u.add(k, m.get("_" + k).deepCopy());
    } else u.addProperty("isPublic", !acc.has("isPublic") || b(acc, "isPublic"));
    u.add("groups", groups);
    if (c != null) for (JsonObject sp : c.rows("speakers")) if (i(sp, "user") == i(acc, "id")) u.addProperty("speakerId", i(sp, "id"));
    return u;
  }

  /** Touches every participant row of a user, e.g. after a profile change. */
  void touchUser(int uid) {
    for (Conf c : confs.values()) { JsonObject m = member(c, uid, false); if (m != null) c.touch(m); }
  }

  Conf confOf(int userId) {
    Conf c = confs.get(current.getOrDefault(userId, ""));
    if (c != null) return c;
    for (Conf x : confs.values()) if (member(x, userId, false) != null) return x;
    return confs.values().iterator().next();
  }

  /** The user's groups in a conference (ids). */
  List<Integer> groupsOf(Conf c, JsonObject acc) {
    JsonObject m = acc == null ? null : member(c, i(acc, "id"), false);
    return m == null ? new ArrayList<>() : ints(m.get("_groups"));
  }

  static boolean visible(JsonObject row, List<Integer> groups, boolean admin) {
    List<Integer> g = ints(row.get("groupIds"));
    if (g.isEmpty() || admin) return true;
    for (int x : g) if (groups.contains(x)) return true;
    return false;
  }

  /** Rows of a list changed after version since, as the app's versioned sync expects. */
  JsonArray since(Conf c, String list, int since, List<Integer> groups, boolean admin) {
    JsonArray r = new JsonArray();
    for (JsonElement e : c.list(list)) {
      JsonObject row = e.getAsJsonObject();
      if (i(row, "version") <= since) continue;
      boolean gone = s(row, "status").equals("d") || !visible(row, groups, admin);
      if (gone && since == 0) continue;
      JsonObject p = pub(row);
      if (gone) p.addProperty("status", "d");
      r.add(p);
    }
    return r;
  }

  JsonArray users(Conf c, int since) {
    JsonArray r = new JsonArray();
    for (JsonObject m : c.rows("users")) {
      if (i(m, "version") <= since || (since == 0 && (!b(m, "is_public") || s(m, "status").equals("d")))) continue;
      r.add(participant(c, m));
    }
    return r;
  }

  String name(int uid) {
    JsonObject a = account(uid);
    if (a == null) return "";
    String n = (s(a, "firstName") + " " + s(a, "lastName")).trim();
    return n.isEmpty() ? s(a, "nick") : n;
  }

  int id() { return nextId++; }

  // ---- outbox and event streams -------------------------------------------------------------
  void send(String type, String to, String subject, String body) {
    outbox.add(o("type", type, "to", to, "subject", subject, "body", body, "at", now()));
    System.out.println("[stub " + type + "] to " + to + ": " + subject + " - " + body);
  }

  void publish(String topic, JsonObject msg) {
    List<BlockingQueue<String>> subs = streams.get(topic);
    if (subs != null) for (BlockingQueue<String> q : subs) q.offer(GSON.toJson(msg));
  }
}
