package stubs.server;

// Stand-in for the conference backend: the routes for accounts, the conference group, content sync
// and the user's own writes (agenda sign-ups, questions, ratings, votes, surveys, registration form,
// products and auctions, activities, QR codes, statistics, feedback, push tokens). Paths are the
// part after /api/1[/secured|/admin/secured][/user][/{slug}]; see StubServer.api. Social parts (chat,
// wall, meetings, business cards, hotel matching, admin posts) are in Social.java.

import com.google.gson.*;
import java.util.*;
import stubs.server.StubServer.Req;

import static stubs.server.Store.*;
import static stubs.server.StubServer.*;

final class Routes {
  static final String[] GROUP_CONF = {"name", "slug", "startDate", "endDate", "photo", "city", "terms", "termsLabel", "splash480",
      "splash640", "splash750", "splash1242", "splash1242ios", "security_mode", "can_register", "register_type", "needGeneralPassword"};

  static void register(StubServer s) {
    // ---- conference-api.example: group lookup by event code, general password of an event
    s.on("([\\w-]+)/conference-group\\.json", NOCONF | OPEN, Routes::group);
    s.on("check-general-password\\.json", ANYONE | OPEN, r -> {
      String pw = s(r.conf.info(), "_generalPassword");
      if (!pw.isEmpty() && !pw.equals(r.p("password"))) throw err(403, 1018, "password", "Incorrect password");
      return o("message", "ok");
    });
    // ---- accounts
    s.on("login_check", NOCONF | OPEN, Routes::login);
    s.on("token/refresh", NOCONF | OPEN, r -> {
      Integer uid = r.st.refresh.remove(r.p("refresh_token"));
      if (uid == null || r.st.account(uid) == null) throw new ApiError(401, o("code", 401, "message", "Invalid JWT Token"));
      return r.st.issue(uid);
    });
    s.on("register\\.json", NOCONF, Routes::signUp);
    s.on("resend\\.json", NOCONF, r -> {
      JsonObject acc = r.st.accountByEmail(r.p("email"));
      if (acc == null) throw bad(922, "email", "No account with this e-mail");
      r.st.send("email", s(acc, "email"), "Activate your account", "Your account is active, you can log in.");
      return o("message", "sent");
    });
    s.on("(email|sms)/reset-password\\.json", NOCONF, Routes::resetRequest);
    s.on("reset-password\\.json", NOCONF, Routes::resetPassword);
    s.on("check-security-code\\.json", ANYONE | USER, Routes::securityCode);
    s.on("user/user\\.json", USER | ANYONE, Routes::userBase);
    s.on("user/logout\\.json", USER | NOCONF, r -> {
      r.st.access.values().removeIf(t -> t[0] == r.uid());
      return o("message", "logged out");
    });
    s.on("user/push\\.json", USER | NOCONF, r -> {
      JsonObject row = o("userId", r.uid(), "device_token", r.p("new_device_token").isEmpty() ? r.p("device_token") : r.p("new_device_token"),
          "group_id", r.p("group_id"), "conference", r.p("conference"), "language", r.p("language"), "at", now());
      JsonArray l = r.st.confOf(r.uid()).list("push_tokens");
      for (int k = l.size() - 1; k >= 0; k--) if (s(l.get(k).getAsJsonObject(), "device_token").equals(r.p("device_token"))) l.remove(k);
      l.add(row);
      return o("message", "ok");
    });
    s.on("user/forced-password-change\\.json", USER | NOCONF, r -> {
      if (!validPassword(r.p("password"))) throw bad(1078, "password", "Password too weak");
      r.user.addProperty("_password", r.p("password"));
      r.user.addProperty("changePassword", false);
      return o("user", r.st.userJson(r.user, r.st.confOf(r.uid())));
    });
    s.on("(\\d+)/user-with-tags\\.json", USER, r -> o("user", r.st.userJson(r.user, r.conf), "tags", r.since("tags", r.g(1))));
    s.on("user\\.json", USER, Routes::patchUser);
    s.on("change-public\\.json", USER, r -> {
      JsonObject m = r.st.member(r.conf, r.uid(), true);
      m.addProperty("is_public", r.p("status").equals("true") || r.p("status").equals("1"));
      r.conf.touch(m);
      return o("user", r.st.userJson(r.user, r.conf));
    });
    s.on("gamification-array\\.json", USER, r -> {
      JsonObject m = r.st.member(r.conf, r.uid(), true);
      JsonArray done = a(m, "_gamification");
      JsonElement acts = r.json().get("actions");
      JsonArray list = acts == null ? new JsonArray() : acts.isJsonArray() ? acts.getAsJsonArray()
          : JsonParser.parseString(acts.getAsString().isEmpty() ? "[]" : acts.getAsString()).getAsJsonArray();
      int pts = i(r.conf.config(), "_pointsPerProfileAction");
      for (JsonElement e : list)
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
          if (x.getKey().matches("\\d+") && x.getValue().getAsInt() == 1 && !contains(done, Integer.parseInt(x.getKey()))) {
            done.add(Integer.parseInt(x.getKey()));
            points(r, r.uid(), pts);
          }
      return o("gamification_points", i(m, "gamification_points"));
    });
    s.on("user-action/set\\.json", 0, r -> {
      JsonObject row = o("type", r.pi("type"), "value", r.json().get("boolean"), "user", r.user == null ? 0 : r.uid(), "uuid", r.q.getOrDefault("uuid", ""), "at", now());
      r.conf.list("user_actions").add(row);
      return row;
    });
    // ---- content sync (versions are path segments; only rows changed after them are sent)
    s.on("config/android\\.json", ANYONE, r -> {   // anyone may see how a closed event looks; a logged-in outsider may not
      if (r.user != null && i(r.conf.info(), "security_mode") != 0 && r.st.member(r.conf, r.uid(), false) == null && !r.isAdmin()) throw err(403, 903, "", "You are not a participant of this event");
      JsonObject cfg = pub(r.conf.config());
      cfg.addProperty("mercureUrl", "{base}/.well-known/mercure");
      return o("config", cfg);
    });
    s.on("(\\d+)/(\\d+)/conference-with-addresses\\.json", 0, r -> {
      JsonObject out = o("addresses", r.since("addresses", r.g(2)));
      if (i(r.conf.info(), "version") > r.g(1)) out.add("conference", pub(r.conf.info()));
      return out;
    });
    s.on("((?:\\d+/){12})agenda-update\\.json", 0, Routes::agenda);
    s.on("(\\d+)/(\\d+)/articles-integrated\\.json", 0, r -> withGroups(r, o("article_categories", r.since("article_categories", r.g(1)),
        "articles", r.since("articles", r.g(2)), "my_votes", r.user == null ? new JsonArray() : a(me(r), "_myVotes"))));
    s.on("(\\d+)/(\\d+)/photos-integrated\\.json", 0, r -> o("photo_items", r.since("photo_items", r.g(1)), "photo_albums", r.since("photo_albums", r.g(2))));
    s.on("(\\d+)/(\\d+)/participants-integrated\\.json", 0, r -> o("tags", r.since("tags", r.g(2)), "users", r.st.users(r.conf, r.g(1))));
    s.on("(\\d+)/contact-persons\\.json", 0, r -> withGroups(r, o("contact_persons", r.since("contact_persons", r.g(1)))));
    s.on("(\\d+)/hotels\\.json", 0, r -> withGroups(r, o("hotels", r.since("hotels", r.g(1)))));
    s.on("(\\d+)/(\\d+)/notifications-integrated\\.json", 0, r -> withGroups(r, o("notification_items", r.since("notification_items", r.g(1)),
        "notification_tags", r.since("notification_tags", r.g(2)))));
    s.on("(\\d+)/floor-plans\\.json", 0, r -> o("floor_plan_items", r.since("floor_plan_items", r.g(1))));
    s.on("(\\d+)/(\\d+)/partners-integrated\\.json", 0, r -> o("partner_types", r.since("partner_types", r.g(1)), "partners", r.since("partners", r.g(2))));
    s.on("(\\d+)/materials\\.json", 0, r -> withGroups(r, o("material_items", r.since("material_items", r.g(1)))));
    s.on("(\\d+)/weather\\.json", 0, r -> o("weather_items", r.since("weather_items", r.g(1))));
    s.on("(\\d+)/streams\\.json", 0, r -> withGroups(r, o("stream_items", r.since("stream_items", r.g(1)))));
    s.on("(\\d+)/privacy-policy\\.json", 0, r -> single(r, "privacy_policy", "privacy_policy"));
    s.on("(\\d+)/terms-of-use\\.json", 0, r -> single(r, "terms", "terms_of_use"));
    s.on("(\\d+)/(\\d+)/static-page(-group)?\\.json", 0, Routes::staticPage);
    s.on("(\\d+)/(\\d+)/activities-integrated\\.json", 0, r -> activities(r, r.g(1), r.g(2)));
    s.on("(\\d+)/(\\d+)/products-integrated\\.json", 0, r -> products(r, r.g(1), r.g(2), null));
    s.on("(\\d+)/(\\d+)/(\\d+)/surveys\\.json", 0, r -> o("surveys", r.since("surveys", r.g(1)), "questions", r.since("questions", r.g(2)),
        "answers", r.since("answers", r.g(3)), "mySurveys", r.user == null ? new JsonArray() : a(me(r), "_mySurveys")));
    // ---- agenda: sign-up, rating, questions
    s.on("agenda-item/register\\.json", USER, Routes::agendaRegister);
    s.on("agenda-item-rate\\.json", 0, r -> {
      JsonObject item = need(r.find("agenda_items", r.pi("agenda_item_id")), "agenda_item_id");
      String who = r.user != null ? "u" + r.uid() : "d" + r.q.getOrDefault("uuid", "");
      for (JsonObject x : r.conf.rows("ratings")) {
        if (i(x, "agenda_item_id") == i(item, "id") && s(x, "who").equals(who)) throw bad(1062, "agenda_item_id", "Already rated");
      }
      if (r.pi("rate") < 1 || r.pi("rate") > 5) throw bad(1063, "rate", "Rate must be 1-5");
      r.conf.list("ratings").add(o("agenda_item_id", i(item, "id"), "who", who, "rate", r.pi("rate"), "comment", r.p("comment"), "at", now()));
      return rating(r.conf, i(item, "id"));
    });
    s.on("(\\d+)/agenda-items-questions\\.json", 0, r -> {
      JsonObject item = need(r.find("agenda_items", r.g(1)), "agenda_item_id");
      boolean staff = r.isAdmin() || r.user != null && isSpeaker(r.conf, item, r.uid());
      JsonArray out = new JsonArray();
      for (JsonObject q : r.conf.rows("agenda_questions")) {
        if (i(q, "agenda_item_id") != i(item, "id") || i(q, "_state") < 0) continue;
        if (i(q, "_state") == 0 && !staff && (r.user == null || i(q, "_by") != r.uid())) continue;
        out.add(o("id", i(q, "id"), "question", s(q, "question"), "createdAt", i(q, "createdAt"), "votes", a(q, "_voters").size(), "status", i(q, "_state")));
      }
      return o("questions", out);
    });
    s.on("agenda-item-question\\.json", 0, r -> {
      JsonObject item = need(r.find("agenda_items", r.pi("agenda_item_id")), "agenda_item_id");
      if (!b(item, "askable")) throw bad(1072, "agenda_item_id", "Questions are closed for this session");
      if (r.p("question").trim().length() < 3) throw bad(1073, "question", "Question too short");
      JsonObject q = o("id", r.st.id(), "agenda_item_id", i(item, "id"), "question", r.p("question").trim(), "createdAt", now(),
          "_state", b(r.conf.config(), "questionsModerated") ? 0 : 1, "_by", r.user == null ? 0 : r.uid(), "_voters", new JsonArray());
      r.conf.list("agenda_questions").add(q);
      return o("id", i(q, "id"), "status", i(q, "_state"));
    });
    s.on("agenda-item-question-vote\\.json", USER, r -> {
      JsonObject q = need(r.find("agenda_questions", r.pi("agendaItemQuestionId")), "agendaItemQuestionId");
      if (contains(a(q, "_voters"), r.uid())) throw bad(1074, "agendaItemQuestionId", "Already voted");
      a(q, "_voters").add(r.uid());
      return o("id", i(q, "id"), "votes", a(q, "_voters").size());
    });
    s.on("agenda-item-question-status\\.json", USER, r -> {
      JsonObject q = need(r.find("agenda_questions", r.pi("agendaItemQuestionId")), "agendaItemQuestionId");
      if (!r.isAdmin() && !isSpeaker(r.conf, r.find("agenda_items", i(q, "agenda_item_id")), r.uid()))
        throw bad(1075, "agendaItemQuestionId", "Only the session's speaker can change the status");
      q.addProperty("_state", r.pi("status"));
      return o("id", i(q, "id"), "status", r.pi("status"), "votes", a(q, "_voters").size());
    });
    // ---- small writes
    s.on("feedback\\.json", 0, r -> {
      if (r.p("comment").trim().isEmpty()) throw bad(1064, "comment", "Empty comment");
      r.conf.list("feedback").add(o("comment", r.p("comment"), "email", r.p("email"), "user", r.user == null ? 0 : r.uid(), "at", now()));
      r.st.send("email", s(r.conf.info(), "socialEmail"), "App feedback", r.p("comment"));
      return o("message", "Thank you for your feedback");
    });
    s.on("qr-code/send\\.json", USER, Routes::qrCode);
    s.on("article-vote\\.json", USER | NOCONF, Routes::vote);
    s.on("statistics/send\\.json", NOCONF, r -> {
      JsonObject in = r.json();
      int sessions = 0, events = 0;
      for (JsonElement e : a(in, "sessions")) { statConf(r, e.getAsJsonObject()).list("stat_sessions").add(e); sessions++; }
      for (JsonElement e : a(in, "events")) { statConf(r, e.getAsJsonObject()).list("stat_events").add(e); events++; }
      return o("sessions", sessions, "events", events);
    });
    s.on("statistics\\.json", USER, r -> { Social.staff(r); return statistics(r); });
    // ---- surveys
    s.on("(\\d+)/survey\\.json", USER, Routes::submitSurvey);
    s.on("surveys-results\\.json", 0, Routes::surveyResults);
    s.on("survey/([\\w-]+)/results\\.json", 0, Routes::questionResults);
    // ---- activities and products (products are found by id, the app posts them without a slug)
    s.on("activity/register\\.json", USER, Routes::activityRegister);
    s.on("product/register\\.json", USER | NOCONF, Routes::productRegister);
    s.on("product/bid\\.json", USER | NOCONF, Routes::bid);
    // ---- registration form and ticket payment
    s.on("registration/get-data\\.json", USER, Routes::regData);
    s.on("registration/(\\d+)/register\\.json", USER, Routes::regStep);
    s.on("registration/register\\.json", USER, r -> {
      JsonObject reg = reg(r);
      workshops(r, reg, ints(r.json().get("agendaItems")));
      return o("redirectUrl", order(r, reg), "token", s(reg, "token"));
    });
    s.on("registration/increase-step\\.json", USER, r -> {
      JsonObject reg = reg(r);
      if (!s(reg, "token").equals(r.p("token"))) throw bad(1041, "token", "Unknown registration token");
      reg.addProperty("step", i(reg, "step") + 1);
      return o("userStep", i(reg, "step"));
    });
    Social.register(s);
  }

  // ---- helpers ------------------------------------------------------------------------------
  static JsonObject need(JsonObject row, String field) {
    if (row == null || s(row, "status").equals("d")) throw err(404, 404, field, "Not found");
    return row;
  }

  static JsonObject me(Req r) { return r.st.member(r.conf, r.uid(), true); }

  static JsonObject withGroups(Req r, JsonObject out) {
    if (r.user != null) out.add("groups", r.st.userJson(r.user, r.conf).get("groups"));
    return out;
  }

  static JsonObject single(Req r, String key, String outKey) {
    JsonObject v = obj(r.conf.c, key);
    return i(v, "version") > r.g(1) ? o(outKey, pub(v)) : new JsonObject();
  }

  static boolean samePhone(String a1, String a2) {
    String x = a1.replaceAll("\\D", ""), y = a2.replaceAll("\\D", "");
    return x.length() >= 9 && y.length() >= 9 && (x.endsWith(y) || y.endsWith(x));
  }

  static boolean validPassword(String p) {
    return p.length() >= 8 && p.matches(".*\\d.*") && p.matches(".*[a-z].*") && p.matches(".*[A-Z].*") && p.matches(".*[^A-Za-z0-9].*");
  }

  static void points(Req r, int uid, int pts) {
    JsonObject m = r.st.member(r.conf, uid, true);
    m.addProperty("gamification_points", i(m, "gamification_points") + pts);
    r.conf.touch(m);
  }

  static boolean isSpeaker(Conf c, JsonObject item, int uid) {
    if (item == null) return false;
    for (JsonElement e : JsonParser.parseString(s(item, "agendaItemSpeakers").isEmpty() ? "[]" : s(item, "agendaItemSpeakers")).getAsJsonArray()) {
      JsonObject sp = c.find("speakers", i(e, "speakerId"));
      if (sp != null && i(sp, "user") == uid) return true;
    }
    return false;
  }

  static JsonObject rating(Conf c, int itemId) {
    int n = 0, sum = 0;
    for (JsonObject e : c.rows("ratings")) if (i(e, "agenda_item_id") == itemId) { n++; sum += i(e, "rate"); }
    return o("agenda_item_id", itemId, "ratings", n, "average", n == 0 ? 0 : Math.round(sum * 10.0 / n) / 10.0);
  }

  /** Finds a row by id in any conference (the app posts some ids without a conference slug). */
  static Object[] anywhere(Req r, String list, int id, String field) {
    for (Conf c : r.st.confs.values()) { JsonObject row = c.find(list, id); if (row != null && !s(row, "status").equals("d")) return new Object[]{c, row}; }
    throw err(404, 404, field, "Not found");
  }

  static Conf statConf(Req r, JsonObject e) {
    Conf c = r.st.confs.get(s(e, "conference"));
    return c != null ? c : r.user != null ? r.st.confOf(r.uid()) : r.st.confs.values().iterator().next();
  }

  // ---- conference group and accounts --------------------------------------------------------
  static Object group(Req r) {
    JsonObject g = r.st.group;
    if (!s(g, "guid").replace("-", "").equalsIgnoreCase(r.m.group(1).replace("-", ""))) throw err(404, 404, "guid", "Unknown event code");
    JsonObject out = pub(g);
    JsonArray cs = new JsonArray();
    for (Conf c : r.st.confs.values()) {
      JsonObject x = new JsonObject();
      for (String k : GROUP_CONF) if (c.info().has(k)) x.add(k, c.info().get(k).deepCopy());
      cs.add(x);
    }
    out.add("conferences", cs);
    return o("conference_group", out);
  }

  static Object login(Req r) {
    JsonObject acc = r.st.accountByEmail(r.p("username"));
    if (acc == null || !s(acc, "_password").equals(r.p("password"))) throw new ApiError(401, o("code", 401, "message", "Bad credentials"));
    if (b(acc, "blocked")) throw err(401, 901, "username", "Account blocked");
    return r.st.issue(i(acc, "id"));
  }

  static Object signUp(Req r) {
    Store st = r.st;
    if (!b(st.group, "can_register")) throw bad(1009, "", "Registration is not allowed");
    String email = r.p("email").trim(), nick = r.p("nick").trim();
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad(954, "email", "Invalid e-mail");
    if (st.accountByEmail(email) != null) throw bad(953, "email", "E-mail already used");
    for (JsonElement e : st.accounts) if (!nick.isEmpty() && s(e, "nick").equalsIgnoreCase(nick)) throw bad(953, "nick", "Nick already used");
    if (!validPassword(r.p("plainPassword"))) throw bad(955, "plainPassword", "Password too weak");
    JsonObject acc = o("id", st.id(), "email", email, "_password", r.p("plainPassword"), "role", "ROLE_USER", "nick", nick,
        "firstName", r.p("firstName"), "lastName", r.p("lastName"), "contactEmail", email, "isPublic", !r.p("isPublic").equals("false"));
    String photo = r.upload("photo");
    if (photo != null) acc.addProperty("photo", photo);
    st.accounts.add(acc);
    Conf c = r.slug == null ? null : st.confs.get(r.slug);
    if (c != null && i(c.info(), "security_mode") == 0) st.member(c, i(acc, "id"), true);
    st.send("email", email, "Welcome to " + s(st.group, "name"), "Your account has been created.");
    return o("user", st.userJson(acc, c));
  }

  static Object resetRequest(Req r) {
    JsonObject acc = null;
    String to = r.m.group(1).equals("sms") ? r.p("phone") : r.p("email");
    for (JsonElement e : r.st.accounts) {
      JsonObject x = e.getAsJsonObject();
      if (!to.isEmpty() && (s(x, "email").equalsIgnoreCase(to) || samePhone(s(x, "contactPhone"), to))) acc = x;
    }
    if (acc == null) throw bad(922, r.m.group(1).equals("sms") ? "phone" : "email", "No such account");
    if (i(acc, "_resetCount") >= 5) throw bad(993, "", "Password reset blocked");
    String code = String.format("%06d", r.st.rnd.nextInt(1000000));
    acc.addProperty("_resetCode", code);
    acc.addProperty("_resetCount", i(acc, "_resetCount") + 1);
    r.st.send(r.m.group(1), to, "Password reset code", code);
    return o("message", "sent");
  }

  static Object resetPassword(Req r) {
    JsonObject acc = r.p("email").isEmpty() ? null : r.st.accountByEmail(r.p("email"));
    if (acc == null) for (JsonElement e : r.st.accounts)
      if (samePhone(s(e, "contactPhone"), r.p("phone"))) acc = e.getAsJsonObject();
    if (acc == null || s(acc, "_resetCode").isEmpty() || !s(acc, "_resetCode").equalsIgnoreCase(r.p("token").trim())) throw bad(994, "token", "Invalid code");
    if (!validPassword(r.p("new"))) throw bad(955, "new", "Password too weak");
    acc.addProperty("_password", r.p("new"));
    acc.remove("_resetCode");
    acc.addProperty("_resetCount", 0);
    return o("message", "Password changed");
  }

  static Object securityCode(Req r) {
    String code = r.p("code").trim();
    Conf hit = null;
    for (Conf c : r.st.confs.values())
      if ((r.slug == null || c == r.conf) && !code.isEmpty() && code.equalsIgnoreCase(s(c.info(), "_accessCode"))) hit = c;
    if (hit == null) throw bad(1018, "code", "Incorrect access code");
    r.st.member(hit, r.uid(), true);
    r.st.current.put(r.uid(), hit.slug);
    return o("message", "ok", "slug", hit.slug);
  }

  static Object userBase(Req r) {
    Conf c = r.conf;
    JsonObject acc = r.user;
    if (r.method.equals("GET")) return o("user", r.st.userJson(acc, c));
    JsonObject in = r.json();
    if (!r.ctype.startsWith("multipart/") && in.has("new")) {            // change of password (and nick)
      if (!s(acc, "_password").equals(r.p("current"))) throw bad(990, "current", "Wrong current password");
      if (!validPassword(r.p("new"))) throw bad(955, "new", "Password too weak");
      acc.addProperty("_password", r.p("new"));
    }
    if (in.has("nick") && !r.p("nick").equalsIgnoreCase(s(acc, "nick")))
      for (JsonElement e : r.st.accounts) if (e != acc && !r.p("nick").isEmpty() && s(e, "nick").equalsIgnoreCase(r.p("nick"))) throw bad(953, "nick", "Nick already used");
    for (String k : PROFILE) if (in.has(k) && !k.equals("photo")) acc.addProperty(k, r.p(k));
    String photo = r.upload("photo");
    if (photo != null) acc.addProperty("photo", photo);
    else if (r.p("photo").equals("-1")) acc.addProperty("photo", "");
    r.st.touchUser(i(acc, "id"));
    return o("user", r.st.userJson(acc, c));
  }

  static Object patchUser(Req r) {
    JsonObject in = r.json(), m = me(r);
    if (in.has("tags")) {
      JsonArray tags = new JsonArray();
      for (int t : ints(in.get("tags"))) { JsonObject tag = r.find("tags", t); if (tag != null && b(tag, "assignable")) tags.add(t); }
      m.add("tags", tags);
    }
    if (in.has("emailNotifications")) m.addProperty("_emailNotifications", b(in, "emailNotifications"));
    boolean card = false;
    for (String k : PROFILE) if (in.has(k)) { r.user.addProperty(k, r.p(k)); card = true; }
    if (card) r.st.touchUser(r.uid());
    else if (in.has("tags") || in.has("emailNotifications")) r.conf.touch(m);
    return o("user", r.st.userJson(r.user, r.conf));
  }

  // ---- agenda -------------------------------------------------------------------------------
  static Object agenda(Req r) {
    String[] v = r.m.group(1).split("/");
    int[] n = new int[12];
    for (int k = 0; k < 12; k++) n[k] = Integer.parseInt(v[k]);
    JsonObject out = o("agenda_categories", r.since("agenda_categories", n[0]), "agenda_items", r.since("agenda_items", n[1]),
        "speaker_categories", r.since("speaker_categories", n[2]), "speakers", r.since("speakers", n[3]), "rooms", r.since("rooms", n[4]),
        "material_items", r.since("material_items", n[5]), "users", r.st.users(r.conf, n[6]), "tags", r.since("tags", n[7]),
        "speaker_roles", r.since("speaker_roles", n[11]));
    if (r.user != null) out.add("myAgendaItems", a(me(r), "_myAgenda").deepCopy());
    return withGroups(r, out);
  }

  static Object agendaRegister(Req r) {
    JsonObject item = need(r.find("agenda_items", r.pi("agendaItem")), "agendaItem"), m = me(r);
    int places = Math.max(1, r.pi("numberOfPlaces"));
    if (!b(item, "canRegister")) throw bad(1028, "agendaItem", "Registration for this session is closed");
    if (contains(a(m, "_myAgenda"), i(item, "id"))) throw bad(1012, "agendaItem", "Already registered");
    if (i(item, "amountLimitPerRegister") > 0 && places > i(item, "amountLimitPerRegister")) throw bad(1037, "numberOfPlaces", "Too many places in one registration");
    for (int other : ints(a(m, "_myAgenda"))) {
      JsonObject o2 = r.find("agenda_items", other);
      if (o2 != null && i(o2, "start_ts") < i(item, "end_ts") && i(item, "start_ts") < i(o2, "end_ts")) throw bad(1069, "agendaItem", "Already registered for a session at this time");
    }
    if (i(item, "amountLimit") > 0 && i(item, "usedCounter") + places > i(item, "amountLimit")) throw bad(1031, "agendaItem", "No free places");
    item.addProperty("usedCounter", i(item, "usedCounter") + places);
    JsonArray who = JsonParser.parseString(s(item, "participants").isEmpty() ? "[]" : s(item, "participants")).getAsJsonArray();
    who.add(r.uid());
    item.add("participants", who);
    a(m, "_myAgenda").add(i(item, "id"));
    r.conf.touch(item);
    return o("myAgendaItems", a(m, "_myAgenda").deepCopy());
  }

  static Object staticPage(Req r) {
    JsonObject page = need(r.find("static_pages", r.g(1)), "page");
    JsonObject out = o("static_page", pub(page));
    if (r.m.group(3) != null) {
      JsonArray pages = new JsonArray();
      for (JsonObject p : r.conf.rows("static_pages")) {
        if (i(p, "parent") == r.g(1) && !s(p, "status").equals("d") && visible(p, r.groups(), r.isAdmin())) pages.add(pub(p));
      }
      out.add("static_pages", pages);
      withGroups(r, out);
    }
    return out;
  }

  // ---- votes, QR codes ----------------------------------------------------------------------
  static Object vote(Req r) {
    Object[] hit = anywhere(r, "articles", r.pi("article_id"), "article_id");
    Conf c = (Conf) hit[0];
    JsonObject art = (JsonObject) hit[1], cat = c.find("article_categories", i(art, "category_id"));
    r.conf = c;
    JsonObject m = me(r);
    int t = now();
    if (cat == null || !b(cat, "voteable")) throw bad(1055, "article_id", "Voting is not possible here");
    if (i(cat, "voteStartsAt") > 0 && t < i(cat, "voteStartsAt")) throw bad(1058, "article_id", "Voting has not started");
    if (i(cat, "voteEndsAt") > 0 && t > i(cat, "voteEndsAt")) throw bad(1059, "article_id", "Voting has ended");
    JsonArray votes = a(m, "_myVotes");
    if (contains(votes, i(art, "id"))) throw bad(1057, "article_id", "Already voted");
    int inCat = 0;
    for (int v : ints(votes)) { JsonObject x = c.find("articles", v); if (x != null && i(x, "category_id") == i(cat, "id")) inCat++; }
    if (i(cat, "voteMax") > 0 && inCat >= i(cat, "voteMax")) throw bad(1056, "article_id", "No votes left in this category");
    votes.add(i(art, "id"));
    art.addProperty("_votes", i(art, "_votes") + 1);
    return o("my_votes", votes.deepCopy());
  }

  static Object qrCode(Req r) {
    String code = r.p("code").trim();
    JsonObject m = me(r);
    for (JsonObject q : r.conf.rows("qr_codes")) {
      if (!s(q, "code").equalsIgnoreCase(code) || s(q, "status").equals("d")) continue;
      if (contains(a(q, "_usedBy"), r.uid())) throw bad(1025, "code", "Code already used");
      a(q, "_usedBy").add(r.uid());
      points(r, r.uid(), i(q, "points"));
      return o("message", "ok", "points", i(q, "points"), "gamification_points", i(m, "gamification_points"));
    }
    for (JsonObject other : r.conf.rows("users")) {
      if (!s(other, "_registrationId").equalsIgnoreCase(code) || code.isEmpty()) continue;
      if (i(other, "id") == r.uid()) throw bad(1024, "code", "This is your own code");
      Social.exchangeCards(r, r.uid(), i(other, "id"), true);
      return o("message", "ok", "businessCard", i(other, "id"));
    }
    throw bad(1023, "code", "Unknown code");
  }

  // ---- statistics (a read the stand-in adds: /api/1/{slug}/statistics.json) -----------------
  static Object statistics(Req r) {
    Conf c = r.conf;
    Map<String, Integer> modules = new TreeMap<>();
    for (JsonObject e : c.rows("stat_events")) modules.merge(s(e, "module"), 1, Integer::sum);
    JsonArray ratings = new JsonArray();
    for (JsonObject e : c.rows("agenda_items")) { JsonObject x = rating(c, i(e, "id")); if (i(x, "ratings") > 0) ratings.add(x); }
    return o("sessions", c.list("stat_sessions").size(), "events", c.list("stat_events").size(), "eventsByModule", tree(modules),
        "participants", c.list("users").size(), "feedback", c.list("feedback").size(), "ratings", ratings,
        "surveyResponses", c.list("survey_responses").size(), "wallEntries", c.list("wall_entries").size(), "chatMessages", c.list("chat_messages").size());
  }

  // ---- surveys ------------------------------------------------------------------------------
  static Object submitSurvey(Req r) {
    JsonObject sv = need(r.find("surveys", r.g(1)), "survey"), m = me(r);
    if (contains(a(m, "_mySurveys"), i(sv, "id"))) throw bad(1042, "survey", "You have already completed this survey");
    JsonElement ans;
    try { ans = JsonParser.parseString(r.p("answers").isEmpty() ? "[]" : r.p("answers")); } catch (Exception e) { throw bad(1041, "answers", "Malformed answers"); }
    r.conf.list("survey_responses").add(o("survey_id", i(sv, "id"), "user", r.uid(), "duration", r.pi("duration"), "answers", ans, "at", now()));
    a(m, "_mySurveys").add(i(sv, "id"));
    r.conf.touch(m);
    return o("message", "Thank you for completing the survey");
  }

  /** Answer values out of a response, keyed by question id; the layout is read leniently. */
  static Map<Integer, List<String>> answers(JsonElement e) {
    Map<Integer, List<String>> out = new HashMap<>();
    if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
      if (x.getKey().matches("\\d+")) out.put(Integer.parseInt(x.getKey()), values(x.getValue()));
      else if (x.getValue().isJsonArray() || x.getValue().isJsonObject()) out.putAll(answers(x.getValue()));
    }
    else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) {
      if (!x.isJsonObject()) continue;
      JsonObject q = x.getAsJsonObject();
      String qk = Arrays.stream(new String[]{"question_id", "questionId", "question", "q", "id"}).filter(q::has).findFirst().orElse(null);
      String vk = Arrays.stream(new String[]{"answers", "answer", "a", "value", "text", "answer_id"}).filter(q::has).findFirst().orElse(null);
      if (qk != null && vk != null) out.computeIfAbsent(i(q, qk), k -> new ArrayList<>()).addAll(values(q.get(vk)));
    }
    return out;
  }

  static List<String> values(JsonElement v) {
    List<String> l = new ArrayList<>();
    if (v.isJsonArray()) for (JsonElement x : v.getAsJsonArray()) l.addAll(values(x));
    else if (v.isJsonObject()) l.add(s(v.getAsJsonObject(), v.getAsJsonObject().has("id") ? "id" : "value"));
    else if (!v.isJsonNull()) l.add(v.getAsString());
    return l;
  }

  static Object surveyResults(Req r) {
    JsonArray out = new JsonArray();
    for (JsonObject sv : r.conf.rows("surveys")) {
      if (s(sv, "status").equals("d")) continue;
      JsonObject item = r.find("agenda_items", i(sv, "agenda_item_id"));
      if (!r.isAdmin() && (r.user == null || !isSpeaker(r.conf, item, r.uid()) && !s(r.user, "role").equals("ROLE_SPEAKER"))) continue;
      JsonArray qs = new JsonArray();
      for (JsonObject q : r.conf.rows("questions"))
        if (i(q, "survey_id") == i(sv, "id") && !s(q, "status").equals("d"))
          qs.add(o("id", i(q, "id"), "question", s(q, "question"), "guid", r.conf.slug + "-q" + i(q, "id")));
      out.add(o("id", i(sv, "id"), "name", s(sv, "name"), "position", i(sv, "position"), "agendaItemId", i(sv, "agenda_item_id"),
          "agendaTitle", item == null ? "" : s(item, "title"), "questions", qs));
    }
    return o("surveys", out);
  }

  static Object questionResults(Req r) {
    String guid = r.m.group(1);
    int qid = Integer.parseInt(guid.replaceAll(".*-q", "").replaceAll("\\D", "0"));
    Conf c = r.conf;
    for (Conf x : r.st.confs.values()) if (guid.startsWith(x.slug + "-q")) c = x;
    JsonObject q = need(c.find("questions", qid), "guid");
    LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
    Map<String, String> labels = new HashMap<>();
    for (JsonObject an : c.rows("answers")) {
      if (i(an, "question_id") == qid && !s(an, "status").equals("d")) { counts.put(s(an, "id"), 0); labels.put(s(an, "id"), s(an, "answer")); }
    }
    for (JsonObject e : c.rows("survey_responses"))
      for (String v : answers(e.get("answers")).getOrDefault(qid, List.of())) counts.merge(v, 1, Integer::sum);
    String[] colors = {"#1E88E5", "#43A047", "#FB8C00", "#E53935", "#8E24AA", "#00ACC1", "#FDD835"};
    JsonArray resp = new JsonArray();
    int hi = 0, k = 0;
    for (Map.Entry<String, Integer> x : counts.entrySet()) {
      String label = labels.getOrDefault(x.getKey(), x.getKey());
      resp.add(o("answer", label, "label", label, "color", colors[k++ % colors.length], "value", x.getValue()));
      hi = Math.max(hi, x.getValue());
    }
    List<Integer> ticks = new ArrayList<>();
    for (int t = 0; t <= Math.max(hi, 1); t++) ticks.add(t);
    return o("question", s(q, "question"), "highest", hi, "ticks", ticks, "responses", resp);
  }

  // ---- activities ---------------------------------------------------------------------------
  static JsonObject activities(Req r, int cv, int av) {
    return o("activity_categories", r.since("activity_categories", cv), "activities", r.since("activities", av),
        "my_activities", r.user == null ? new JsonArray() : a(me(r), "_myActivities").deepCopy());
  }

  static Object activityRegister(Req r) {
    JsonObject m = me(r);
    JsonArray mine = a(m, "_myActivities");
    int before = r.conf.ver;
    for (int id : ints(r.json().get("activities"))) {
      JsonObject act = need(r.find("activities", id), "activities");
      if (!b(act, "can_register") || b(r.conf.config(), "activities_blocked")) throw bad(1028, "activities", "Registration is closed");
      if (contains(mine, id)) throw bad(1012, "activities", "Already registered");
      int max = i(r.conf.config(), "_maxActivities"), perDay = 0;
      if (max > 0 && mine.size() >= max) throw bad(1011, "activities", "Too many activities");
      for (int o2 : ints(mine)) {
        JsonObject x = r.find("activities", o2);
        if (x == null) continue;
        if (i(x, "start") < i(act, "end") && i(act, "start") < i(x, "end")) throw bad(1069, "activities", "Already registered at this time");
        if (Math.abs(i(x, "start") - i(act, "start")) < 86400 && i(x, "start") / 86400 == i(act, "start") / 86400) perDay++;
      }
      if (i(r.conf.config(), "_maxActivitiesPerDay") > 0 && perDay >= i(r.conf.config(), "_maxActivitiesPerDay")) throw bad(1030, "activities", "Too many activities on one day");
      if (i(act, "amountLimit") > 0 && i(act, "usedCounter") >= i(act, "amountLimit")) throw bad(1031, "activities", "No free places");
      act.addProperty("usedCounter", i(act, "usedCounter") + 1);
      mine.add(id);
      r.conf.touch(act);
    }
    return activities(r, Integer.MAX_VALUE, before);
  }

  // ---- products and auctions ----------------------------------------------------------------
  static JsonObject products(Req r, int cv, int pv, Integer uid) {
    int t = now();
    for (JsonObject e : r.conf.rows("products")) {       // auctions that ran out are closed now
      JsonObject p = e;
      if (b(p, "auctionable") && !b(p, "auctionFinished") && i(p, "auctionEndsAt") > 0 && t > i(p, "auctionEndsAt")) {
        p.addProperty("auctionFinished", true);
        r.conf.touch(p);
        if (i(p, "_leader") > 0) r.st.send("push", "user:" + i(p, "_leader"), "auction.FINISHED", "You won: " + s(p, "name"));
      }
    }
    JsonArray myP = new JsonArray(), myA = new JsonArray();
    if (r.user != null) {
      for (JsonElement e : a(me(r), "_myProducts")) myP.add(e.deepCopy());
      for (JsonElement e : a(me(r), "_myAuctions")) myA.add(e.deepCopy());
    }
    return o("product_categories", r.since("product_categories", cv), "products", r.since("products", pv), "my_products", myP, "my_auctions", myA);
  }

  static Object productRegister(Req r) {
    Object[] hit = anywhere(r, "products", r.pi("product"), "product");
    r.conf = (Conf) hit[0];
    JsonObject p = (JsonObject) hit[1], m = me(r);
    int before = r.conf.ver, t = now();
    if (!b(p, "can_register") || b(r.conf.config(), "products_blocked") || i(p, "start") > 0 && t < i(p, "start") || i(p, "end") > 0 && t > i(p, "end"))
      throw bad(1029, "product", "Registration for this product is closed");
    for (JsonElement e : a(m, "_myProducts")) if (i(e, "product_id") == i(p, "id")) throw bad(1012, "product", "Already registered");
    int max = i(r.conf.config(), "_maxProducts");
    if (max > 0 && a(m, "_myProducts").size() >= max) throw bad(1011, "product", "Too many products");
    if (i(p, "amountLimit") > 0 && i(p, "usedCounter") >= i(p, "amountLimit")) throw bad(1031, "product", "No items left");
    int attr = 0;
    if (!r.p("attribute").isEmpty()) {
      JsonArray attrs = JsonParser.parseString(s(p, "attributes").isEmpty() ? "[]" : s(p, "attributes")).getAsJsonArray();
      JsonObject at = null;
      for (JsonElement e : attrs) if (s(e, "id").equals(r.p("attribute"))) at = e.getAsJsonObject();
      if (at == null) throw bad(404, "attribute", "Unknown option");
      if (i(at, "amountLimit") > 0 && i(at, "usedCounter") >= i(at, "amountLimit")) throw bad(1031, "attribute", "No items left in this option");
      at.addProperty("usedCounter", i(at, "usedCounter") + 1);
      p.add("attributes", attrs);
      attr = i(at, "id");
    }
    p.addProperty("usedCounter", i(p, "usedCounter") + 1);
    a(m, "_myProducts").add(o("product_id", i(p, "id"), "attribute_id", attr));
    r.conf.touch(p);
    return products(r, Integer.MAX_VALUE, before, null);
  }

  static Object bid(Req r) {
    Object[] hit = anywhere(r, "products", r.pi("product"), "product");
    r.conf = (Conf) hit[0];
    JsonObject p = (JsonObject) hit[1], m = me(r);
    int before = r.conf.ver, t = now();
    double bid = d(r.json(), "bid"), cur = d(p, "auctionCurrentBid"), step = Math.max(d(p, "auctionStep"), 0);
    if (!b(p, "auctionable")) throw bad(1053, "product", "This product is not auctioned");
    if (i(p, "auctionStartsAt") > 0 && t < i(p, "auctionStartsAt")) throw bad(1049, "product", "The auction has not started");
    if (b(p, "auctionFinished") || i(p, "auctionEndsAt") > 0 && t > i(p, "auctionEndsAt")) throw bad(1050, "product", "The auction has finished");
    double min = cur > 0 ? cur + step : d(p, "auctionStartingPrice");
    if (bid < min) throw bad(1052, "bid", "The bid is too low");
    if (i(p, "_leader") > 0 && i(p, "_leader") != r.uid()) r.st.send("push", "user:" + i(p, "_leader"), "auction.CHANGED", "You have been outbid on " + s(p, "name"));
    p.addProperty("auctionCurrentBid", bid);
    p.addProperty("_leader", r.uid());
    a(p, "_bids").add(o("user", r.uid(), "bid", bid, "at", t));
    JsonArray mine = a(m, "_myAuctions");
    for (int k = mine.size() - 1; k >= 0; k--) if (i(mine.get(k).getAsJsonObject(), "product_id") == i(p, "id")) mine.remove(k);
    mine.add(o("product_id", i(p, "id"), "bid", bid));
    r.conf.touch(p);
    return products(r, Integer.MAX_VALUE, before, null);
  }

  // ---- registration form, workshops and the ticket payment (always unpaid) -------------------
  static JsonObject reg(Req r) {
    JsonObject m = me(r), reg = obj(m, "_reg");
    if (!reg.has("token")) { reg.addProperty("token", r.st.token("reg")); reg.addProperty("step", 0); reg.addProperty("ticket", 0); reg.addProperty("createdAt", now()); }
    return reg;
  }

  /** The fields of a form step (none for a view or payment step; the step is left as it is). */
  static JsonArray fields(JsonObject step) { return step.has("form") ? a(step.getAsJsonObject("form"), "main") : new JsonArray(); }

  static JsonArray steps(Conf c) { return a(obj(obj(c.c, "registration"), "config"), "registerForm"); }

  static Object regData(Req r) {
    JsonObject reg = reg(r), rc = obj(r.conf.c, "registration");
    JsonArray sum = new JsonArray(), buyer = new JsonArray(), part = new JsonArray();
    sum.add(o("id", 1, "name", s(rc, "_ticketName"), "price", s(rc, "_ticketPrice")));
    for (int w : ints(reg.get("workshops"))) {
      JsonObject it = r.find("agenda_items", w);
      if (it != null) sum.add(o("id", w, "name", s(it, "title"), "price", s(rc, "_workshopPrice")));
    }
    JsonObject answers = obj(reg, "answers");
    for (JsonElement st : steps(r.conf)) for (JsonElement f : fields(st.getAsJsonObject())) {
      JsonObject fld = f.getAsJsonObject();
      if (!answers.has(s(fld, "id"))) continue;
      String label = s(fld, "label").replaceAll("<[^>]*>", "");
      (s(fld, "section").equals("buyer") ? buyer : part).add(o(label, s(answers, s(fld, "id"))));
    }
    JsonObject out = o("config", o("registerForm", steps(r.conf).deepCopy()), "userStep", i(reg, "step"), "token", s(reg, "token"),
        "canBuyWorkshops", b(rc, "canBuyWorkshops"), "paymentSumup", sum);
    if (i(reg, "step") > 0) out.add("userData", o("general", List.of(o("registrationId", s(me(r), "_registrationId"), "createdAt", i(reg, "createdAt"))),
        "ticket", o("status", i(reg, "ticket"), "ticket", o("name", s(rc, "_ticketName"), "price", i(rc, "_ticketPrice")),   // PaymentActivity's prices: the ticket,
            "workshop", o("1", i(rc, "_workshopPrice"), "2", 2 * i(rc, "_workshopPrice"), "3", 3 * i(rc, "_workshopPrice"))),  // and the workshops' by their count
        "buyerInfo", buyer, "participant", part));
    return out;
  }

  static Object regStep(Req r) {
    JsonObject reg = reg(r), in = r.json();
    JsonArray steps = steps(r.conf);
    int step = Math.max(1, Math.min(r.g(1), steps.size()));       // the step the app moves on to (1-based)
    JsonObject st = steps.get(step - 1).getAsJsonObject();
    for (JsonElement f : fields(steps.get(Math.max(step - 2, 0)).getAsJsonObject())) {   // the answers of the step left
      JsonObject fld = f.getAsJsonObject();
      String id = s(fld, "id"), v = in.has(id) ? s(in, id) : r.files.containsKey(id) ? r.upload(id) : null;
      if (id.equals("agendaItems") || s(fld, "type").equals("static")) continue;
      if (b(obj(fld, "options"), "required") && (v == null || v.trim().isEmpty()) && !in.has("agendaItems"))
        throw bad(1039, id, "This field is required");
      if (v != null && s(fld, "mobileType").equals("email") && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad(954, id, "Invalid email");
      if (v != null) obj(reg, "answers").addProperty(id, v);
    }
    if (in.has("agendaItems")) workshops(r, reg, ints(in.get("agendaItems")));
    boolean pay = b(st, "makePayment") || r.g(1) > steps.size();
    reg.addProperty("step", Math.max(i(reg, "step"), pay ? steps.size() : step - 1));
    reg.addProperty("token", r.st.token("reg"));
    JsonObject out = o("token", s(reg, "token"), "userStep", i(reg, "step"));
    if (pay) out.addProperty("redirectUrl", order(r, reg));
    return out;
  }

  static void workshops(Req r, JsonObject reg, List<Integer> ids) {
    List<String> full = new ArrayList<>();
    for (int id : ids) {
      JsonObject it = r.find("agenda_items", id);
      if (it == null || contains(a(reg, "workshops"), id)) continue;
      if (i(it, "amountLimit") > 0 && i(it, "usedCounter") >= i(it, "amountLimit")) full.add(String.valueOf(id));
    }
    if (!full.isEmpty()) throw bad(1043, "agendaItems", String.join(",", full));
    JsonObject m = me(r);
    for (int id : ids) {
      JsonObject it = r.find("agenda_items", id);
      if (it == null || contains(a(reg, "workshops"), id)) continue;
      it.addProperty("usedCounter", i(it, "usedCounter") + 1);
      a(reg, "workshops").add(id);
      if (!contains(a(m, "_myAgenda"), id)) a(m, "_myAgenda").add(id);
      r.conf.touch(it);
    }
  }

  /** Opens a payment order; the billing stand-in never completes it (the ticket stays unpaid). */
  static String order(Req r, JsonObject reg) {
    if (i(reg, "ticket") == 3) throw bad(1046, "", "Already paid");
    JsonObject rc = obj(r.conf.c, "registration");
    double total = d(rc, "_ticketPrice") + d(rc, "_workshopPrice") * a(reg, "workshops").size();
    String id = r.st.token("ord");
    r.conf.list("payments").add(o("id", id, "user", r.uid(), "amount", total, "currency", "PLN", "status", "unpaid", "at", now()));
    reg.addProperty("ticket", 1);
    return "{base}/payment/" + id;
  }

  static Object paymentPage(StubServer s, Req r, String id) {
    for (Conf c : s.store.confs.values()) for (JsonObject p : c.rows("payments")) {
      if (!s(p, "id").equals(id)) continue;
      String html = "<!doctype html><html><body><h1>Payment</h1><p>Order " + id + ": " + s(p, "amount") + " " + s(p, "currency")
          + "</p><p>Status: <b>unpaid</b></p><p>This is the billing stand-in of the test server: payments are never completed.</p></body></html>";
      return new byte[][]{"text/html; charset=utf-8".getBytes(), html.getBytes(java.nio.charset.StandardCharsets.UTF_8)};
    }
    throw err(404, 404, "order", "Unknown order");
  }

  /** RSS 2.0 feed of a conference's articles (the news screen's RSS mode). */
  static Object rss(StubServer s, Req r, String slug) {
    Conf c = s.store.confs.get(slug);
    if (c == null) throw err(404, 404, "slug", "Unknown feed");
    StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>");
    x.append("<title>").append(esc(s(c.info(), "name"))).append("</title><link>").append(esc(s(c.info(), "link"))).append("</link><description>")
        .append(esc(s(c.info(), "name") + " news")).append("</description>");
    List<JsonObject> arts = new ArrayList<>();
    for (JsonObject e : c.rows("articles")) if (!s(e, "status").equals("d")) arts.add(e);
    arts.sort((a1, a2) -> i(a2, "publishedAt_ts") - i(a1, "publishedAt_ts"));
    java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
    for (JsonObject art : arts) {
      String link = r.base + "/rss/" + slug + ".xml#" + i(art, "id"), img = s(art, "photo").replace("{base}", r.base);
      x.append("<item><title>").append(esc(s(art, "title"))).append("</title><link>").append(esc(link)).append("</link><guid>").append(esc(link))
          .append("</guid><description>").append(esc(s(art, "short_description").isEmpty() ? s(art, "description") : s(art, "short_description")))
          .append("</description><pubDate>").append(fmt.format(java.time.Instant.ofEpochSecond(i(art, "publishedAt_ts")).atZone(ZONE))).append("</pubDate>");
      if (!img.isEmpty()) x.append("<enclosure url=\"").append(esc(img)).append("\" type=\"").append(java.net.URLConnection.guessContentTypeFromName(img)).append("\" length=\"0\"/><media:content url=\"").append(esc(img)).append("\" medium=\"image\"/>");
      x.append("</item>");
    }
    x.append("</channel></rss>");
    return new byte[][]{"application/rss+xml; charset=utf-8".getBytes(), x.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)};
  }

  static String esc(String v) { return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
