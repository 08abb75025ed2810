package stubs.server;

// Stand-in for the conference backend: chat rooms and messages (also pushed to the event stream),
// the wall (posts, comments, likes, reports, deletes), B2B meetings and free terms, business cards,
// hotel-room matching, group ranking and the admin/backend writes (gallery photos, news posts,
// push notifications, deletes). Meeting and hotel-match paths are accepted with or without the
// /api/1[/secured][/user]/{slug} prefix, because the app builds them on different bases.

import com.google.gson.*;
import java.time.*;
import java.util.*;
import stubs.server.StubServer.Req;

import static stubs.server.Routes.*;
import static stubs.server.Store.*;
import static stubs.server.StubServer.*;

final class Social {
  static void register(StubServer s) {
    // ---- chat
    s.on("chat/(\\d+)/(\\d+)/(\\d+)/rooms-integrated\\.json", USER, r -> withGroups(r,
        o("rooms", rooms(r, r.g(1)), "users", r.st.users(r.conf, r.g(2)), "tags", r.since("tags", r.g(3)))));
    s.on("chat/(\\d+)/(\\d+)/(\\d+)/(\\d+)/(\\d+)/messages-integrated\\.json", USER, r -> {
      JsonObject room = room(r, r.g(1));
      return o("messages", messages(r.conf, room, r.g(3)), "users", r.st.users(r.conf, r.g(4)), "tags", r.since("tags", r.g(5)));
    });
    s.on("chat/message\\.json", USER, Social::sendMessage);
    s.on("chat/(\\d+)/delete\\.json", USER, r -> {
      admin(r);
      JsonObject msg = need(r.find("chat_messages", r.g(1)), "id");
      r.conf.del(msg);
      JsonObject room = r.find("chat_rooms", i(msg, "room_id"));
      if (room != null) { r.conf.touch(room); r.st.publish(s(room, "chatRoomTopic"), pub(msg)); }
      return o("id", i(msg, "id"), "status", "d");
    });
    // ---- wall
    s.on("wall/(\\d+)/(\\d+)/(\\d+)/list-integrated\\.json", USER, r -> wall(r, r.g(1), r.g(2), r.g(3)));
    s.on("wall/(\\d+)/(\\d+)/(\\d+)/get\\.json", USER, r -> {
      JsonObject e = r.find("wall_entries", r.g(1));
      if (e == null) throw err(404, 922, "id", "This post has been deleted");
      JsonArray comments = new JsonArray();
      for (JsonObject x : r.conf.rows("wall_comments")) {
        if (i(x, "wall_entry_id") == r.g(1) && i(x, "version") > r.g(3) && (r.g(3) > 0 || !s(x, "status").equals("d"))) comments.add(pub(x));
      }
      return o("wall_entry", pub(e), "liked", contains(a(e, "users_liked"), r.uid()), "comments", comments);
    });
    s.on("wall/post\\.json", USER, r -> {
      curfew(r, "wall");
      String text = r.p("message").trim(), photo = r.upload("photo"), video = r.upload("video");
      if (text.isEmpty() && photo == null && video == null) throw bad(963, "message", "Empty post");
      if (text.length() > 2000) throw bad(952, "message", "Post too long");
      JsonObject e = o("id", r.st.id(), "content", text, "photo", photo == null ? "" : photo, "video", video == null ? "" : video,
          "comments_count", 0, "likes_count", 0, "createdBy", r.uid(), "createdAt", now(), "updatedAt", now(), "users_liked", new JsonArray(), "status", "a");
      r.conf.list("wall_entries").add(r.conf.touch(e));
      return wall(r, r.pi("version"), r.pi("participantsVersion"), r.pi("tagsVersion"));
    });
    s.on("wall/(\\d+)/comment\\.json", USER, r -> {
      curfew(r, "wall");
      JsonObject e = r.find("wall_entries", r.g(1));
      if (e == null || s(e, "status").equals("d")) throw bad(922, "id", "This post has been deleted");
      if (r.p("message").trim().isEmpty()) throw bad(963, "message", "Empty comment");
      if (r.p("message").length() > 2000) throw bad(952, "message", "Comment too long");
      JsonObject c = o("id", r.st.id(), "content", r.p("message").trim(), "wall_entry_id", i(e, "id"), "createdBy", r.uid(), "createdAt", now(), "status", "a");
      r.conf.list("wall_comments").add(r.conf.touch(c));
      e.addProperty("comments_count", i(e, "comments_count") + 1);
      e.addProperty("updatedAt", now());
      r.conf.touch(e);
      if (i(e, "createdBy") != r.uid()) r.st.send("push", "user:" + i(e, "createdBy"), "wall.comment.VIEW", r.st.name(r.uid()) + " commented on your post");
      return o("comment", pub(c));
    });
    s.on("wall/(\\d+)/like\\.json", USER, r -> {
      JsonObject e = need(r.find("wall_entries", r.g(1)), "id");
      JsonArray likes = a(e, "users_liked");
      toggle(likes, r.uid(), b(r.json(), "like"));
      e.addProperty("likes_count", likes.size());
      r.conf.touch(e);
      return o("id", i(e, "id"), "likes_count", likes.size(), "liked", contains(likes, r.uid()));
    });
    s.on("wall/(\\d+)/report\\.json", USER, r -> {
      JsonObject e = need(r.find("wall_entries", r.g(1)), "id");
      r.conf.list("reports").add(o("wall_entry_id", i(e, "id"), "comment", r.pi("comment"), "message", r.p("message"), "user", r.uid(), "at", now()));
      r.st.send("email", s(r.conf.info(), "socialEmail"), "Wall report", "Post " + i(e, "id") + ": " + r.p("message"));
      return o("message", "reported");
    });
    s.on("wall/(\\d+)/delete\\.json", USER, r -> {
      JsonObject e = need(r.find("wall_entries", r.g(1)), "id");
      if (i(e, "createdBy") != r.uid() && !r.isAdmin()) throw bad(1066, "id", "Only the author can delete this post");
      r.conf.del(e);
      return o("id", i(e, "id"), "status", "d");
    });
    s.on("wall-entry/(\\d+)/delete\\.json", USER, r -> { admin(r); r.conf.del(need(r.find("wall_entries", r.g(1)), "id")); return o("status", "d"); });
    s.on("wall-comment/(\\d+)/delete\\.json", USER, r -> {
      admin(r);
      JsonObject c = need(r.find("wall_comments", r.g(1)), "id");
      r.conf.del(c);
      JsonObject e = r.find("wall_entries", i(c, "wall_entry_id"));
      if (e != null) { e.addProperty("comments_count", Math.max(0, i(e, "comments_count") - 1)); r.conf.touch(e); }
      return o("status", "d");
    });
    // ---- meetings and business cards (on any base: /meeting/..., /api/1/secured/user/{slug}/meeting/...)
    s.on("meeting/(\\d+)/(\\d+)/(\\d+)/(\\d+)/meetings-integrated\\.json", USER, r -> {
      JsonArray mine = new JsonArray();
      for (JsonObject m : r.conf.rows("meetings")) {
        if ((i(m, "createdBy") == r.uid() || i(m, "invited") == r.uid()) && i(m, "version") > r.g(2) && (r.g(2) > 0 || !s(m, "status").equals("d"))) mine.add(pub(m));
      }
      return o("places", r.since("meeting_places", r.g(1)), "meetings", mine, "users", r.st.users(r.conf, r.g(3)), "tags", r.since("tags", r.g(4)));
    });
    s.on("meeting/invite\\.json", USER, Social::invite);
    s.on("meeting/change\\.json", USER, Social::changeMeeting);
    s.on("meeting/calendar\\.json", USER, Social::calendar);
    s.on("meeting/(\\d+)/business-cards\\.json", USER, r -> {
      JsonArray out = new JsonArray();
      for (JsonObject c : r.conf.rows("business_cards")) {
        if (i(c, "_owner") == r.uid() && i(c, "version") > r.g(1) && (r.g(1) > 0 || !s(c, "status").equals("d"))) out.add(pub(c));
      }
      return o("businessCards", out);
    });
    s.on("meeting/business-card/send\\.json", USER, r -> {
      if (r.st.member(r.conf, r.pi("respondent"), false) == null) throw bad(1017, "respondent", "Unknown participant");
      exchangeCards(r, r.uid(), r.pi("respondent"), false);
      return o("message", "sent");
    });
    s.on("meeting/business-card/delete\\.json", USER, r -> {
      JsonObject c = r.find("business_cards", r.pi("id"));
      if (c == null || i(c, "_owner") != r.uid()) throw err(404, 404, "id", "Not found");
      r.conf.del(c);
      return o("id", i(c, "id"), "status", "d");
    });
    // ---- hotel-room matching
    s.on("hotel-match/(\\d+)/list\\.json", USER, r -> {
      JsonArray unavailable = new JsonArray(), inv = new JsonArray();
      for (JsonObject e : r.conf.rows("users")) if (!s(e, "_hotelRoom").isEmpty()) unavailable.add(i(e, "id"));
      for (JsonObject m : r.conf.rows("hotel_matches")) {
        if (i(m, "invited") == r.uid() || i(m, "createdBy") == r.uid())
          inv.add(o("id", i(m, "id"), "invited", i(m, "invited"), "createdBy", i(m, "createdBy"), "status", i(m, "_state"), "createdAt", i(m, "createdAt")));
      }
      return o("participants", r.st.users(r.conf, r.g(1)), "unavailable", unavailable, "myInvitations", inv);
    });
    s.on("hotel-match/invite\\.json", USER, Social::matchInvite);
    s.on("hotel-match/change\\.json", USER, Social::matchChange);
    // ---- ranking and backend (admin) functions
    s.on("user-groups-ranking\\.json", 0, r -> {
      List<JsonObject> out = new ArrayList<>();
      for (JsonObject g : r.conf.rows("groups")) {
        int gid = i(g, "id"), pts = 0;
        for (JsonObject u : r.conf.rows("users")) if (ints(u.get("_groups")).contains(gid)) pts += i(u, "gamification_points");
        JsonObject x = pub(g);
        x.addProperty("gamificationPoints", pts);
        out.add(x);
      }
      out.sort((a1, a2) -> i(a2, "gamificationPoints") - i(a1, "gamificationPoints"));
      return o("groups", out);
    });
    s.on("user-groups-for-backend\\.json", USER, r -> {
      staff(r);
      JsonArray g = new JsonArray();
      for (JsonObject e : r.conf.rows("groups")) g.add(pub(e));
      return o("groups", g);
    });
    s.on("photo\\.json", USER, r -> {
      if (!r.admin && !b(r.conf.config(), "user_can_upload_photo")) throw bad(1067, "photo", "Photo upload is not allowed");
      String photo = r.upload("photo");
      if (photo == null) throw bad(963, "photo", "No photo");
      int album = r.json().has("albumId") ? r.pi("albumId") : 0;
      JsonObject p = o("id", r.st.id(), "title", r.p("title"), "photo", photo, "photoOriginal", photo, "video", r.p("videoLink"), "photoAlbum", album, "status", "a");
      r.conf.list("photo_items").add(r.conf.touch(p));
      return o("photo_item", pub(p));
    });
    s.on("article\\.json", USER, r -> {
      admin(r);
      if (r.p("title").trim().isEmpty() || r.p("message").trim().isEmpty()) throw bad(1070, "title", "Title and text are required");
      need(r.find("article_categories", r.pi("category")), "category");
      String photo = r.upload("photo"), text = r.p("message").trim();
      JsonObject art = o("id", r.st.id(), "title", r.p("title").trim(), "short_description", text.length() > 140 ? text.substring(0, 140) + "…" : text,
          "description", text, "category_id", r.pi("category"), "photo", photo == null ? "" : photo, "video", "", "videoAlt", "", "publishedAt_ts", now(), "status", "a");
      r.conf.list("articles").add(r.conf.touch(art));
      r.st.send("push", "topic:" + r.conf.slug, "article.VIEW", s(art, "title"));
      return o("article", pub(art));
    });
    s.on("notification\\.json", USER, r -> {
      admin(r);
      if (r.p("title").trim().isEmpty() || r.p("message").trim().isEmpty()) throw bad(1070, "title", "Title and message are required");
      JsonArray groups = new JsonArray();
      for (int g : ints(r.json().get("groups"))) groups.add(g);
      JsonObject n = o("id", r.st.id(), "title", r.p("title").trim(), "message", r.p("message").trim(),
          "publishAt_ts", r.pi("date") > 0 ? r.pi("date") : now(), "groupIds", groups, "_tags", r.json().get("tags"), "status", "a");
      r.conf.list("notification_items").add(r.conf.touch(n));
      if (r.pi("push") == 1) {
        List<String> topics = new ArrayList<>();
        for (int g : ints(groups)) { JsonObject gr = r.find("groups", g); if (gr != null) topics.add(r.conf.slug + "_" + s(gr, "slug")); }
        // the app names the tags by slug (TagSelectionListener); an id is taken too
        JsonElement tags = r.json().get("tags");
        for (JsonElement t : tags != null && tags.isJsonArray() ? tags.getAsJsonArray() : new JsonArray())
          for (JsonObject tg : r.conf.rows("notification_tags"))
            if (t.getAsString().equals(s(tg, "slug")) || t.getAsString().equals(String.valueOf(i(tg, "id")))) topics.add(r.conf.slug + "_" + s(tg, "slug"));
        if (topics.isEmpty()) topics.add(r.conf.slug + "_general");
        for (String t : topics) r.st.send("push", "topic:" + t, "notification.VIEW " + s(n, "title"), s(n, "message"));
      }
      return o("notification", pub(n));
    });
  }

  /** Admin-only writes live under /api/1/admin/secured (StubServer checks the role there). */
  static void admin(Req r) { if (!r.admin) throw err(404, 404, "", "No such endpoint"); }

  static void staff(Req r) {
    if (!r.isAdmin() && !s(r.user, "role").equals("ROLE_PUSHER")) throw err(403, 903, "", "Administrator rights required");
  }

  /** Curfew from the config ("HH:mm" start/end in the event time zone): writes then fail with 1014. */
  static void curfew(Req r, String what) {
    String a1 = s(r.conf.config(), what + "_curfew_start"), a2 = s(r.conf.config(), what + "_curfew_end");
    if (a1.isEmpty() || a2.isEmpty()) return;
    LocalTime t = LocalTime.now(ZONE), from = LocalTime.parse(a1), to = LocalTime.parse(a2);
    if (from.isBefore(to) ? !t.isBefore(from) && t.isBefore(to) : !t.isBefore(from) || t.isBefore(to)) throw bad(1014, "", "Curfew");
  }

  // ---- chat ---------------------------------------------------------------------------------
  static boolean inRoom(JsonObject room, int uid) { return i(room, "type") != 2 || contains(a(room, "_members"), uid); }

  static JsonObject room(Req r, int id) {
    JsonObject room = r.find("chat_rooms", id);
    if (room == null || !inRoom(room, r.uid()) || !visible(room, r.groups(), r.isAdmin())) throw err(404, 404, "room_id", "No such chat room");
    return room;
  }

  static JsonArray rooms(Req r, int since) {
    JsonArray out = new JsonArray();
    int uid = r.uid();
    for (JsonObject room : r.conf.rows("chat_rooms")) {
      boolean mine = inRoom(room, uid) && visible(room, r.groups(), r.isAdmin()) && !s(room, "status").equals("d");
      if (i(room, "version") <= since || !mine && since == 0) continue;
      JsonObject x = pub(room);
      if (!mine) x.addProperty("status", "d");
      int count = 0, last = 0;
      for (JsonObject msg : r.conf.rows("chat_messages")) {
        if (i(msg, "room_id") == i(room, "id") && !s(msg, "status").equals("d")) { count++; last = Math.max(last, i(msg, "createdAt_ts")); }
      }
      x.addProperty("messageCount", count);
      x.addProperty("lastMessageDate_ts", last);
      if (r.isAdmin()) x.addProperty("role", 1);   // moderators may delete messages
      if (i(room, "type") == 2) {
        int other = 0;
        for (int id : ints(room.get("_members"))) if (id != uid) other = id;
        x.addProperty("interlocutor", other);
        x.addProperty("name", r.st.name(other));
        JsonObject acc = r.st.account(other);
        x.addProperty("avatar", acc == null ? "" : s(acc, "photo"));
      }
      out.add(x);
    }
    return out;
  }

  static JsonArray messages(Conf c, JsonObject room, int since) {
    JsonArray out = new JsonArray();
    for (JsonObject msg : c.rows("chat_messages")) {
      if (i(msg, "room_id") == i(room, "id") && i(msg, "version") > since && (since > 0 || !s(msg, "status").equals("d"))) out.add(pub(msg));
    }
    return out;
  }

  static Object sendMessage(Req r) {
    curfew(r, "chat");
    JsonObject in = r.json();
    int uid = r.uid(), roomId = in.has("room_id") ? r.pi("room_id") : -1, to = in.has("user_id") ? r.pi("user_id") : -1;
    String text = r.p("message").trim(), photo = r.upload("photo");
    if (text.isEmpty() && photo == null) throw bad(951, "message", "Empty message");
    if (text.length() > 1000) throw bad(952, "message", "Message too long");
    JsonObject room = roomId > 0 ? r.find("chat_rooms", roomId) : null;
    if (room == null) {
      JsonObject other = r.st.member(r.conf, to, false);
      if (other == null || to == uid) throw err(404, 404, "user_id", "No such participant");
      if (!b(other, "is_public")) throw bad(1008, "user_id", "This profile is private");
      for (JsonObject x : r.conf.rows("chat_rooms")) {
        if (i(x, "type") == 2 && contains(a(x, "_members"), uid) && contains(a(x, "_members"), to) && !s(x, "status").equals("d")) room = x;
      }
      if (room == null) {
        int id = r.st.id();
        room = o("id", id, "name", "", "type", 2, "position", 0, "createdBy", uid, "interlocutor", to, "status", "a",
            "chatRoomTopic", "chat-" + r.conf.slug + "-" + id, "token", r.st.token("sse"), "_members", List.of(uid, to));
        r.conf.list("chat_rooms").add(room);
      }
    }
    room(r, i(room, "id"));
    JsonObject msg = o("id", r.st.id(), "message", text, "photo", photo == null ? "" : photo, "room_id", i(room, "id"), "createdBy", uid,
        "createdAt_ts", now(), "status", "a", "chatRoomTopic", s(room, "chatRoomTopic"));
    r.conf.list("chat_messages").add(r.conf.touch(msg));
    r.conf.touch(room);
    r.st.publish(s(room, "chatRoomTopic"), pub(msg));
    for (int other : ints(room.get("_members"))) if (other != uid) r.st.send("push", "user:" + other, "chat.private.VIEW", r.st.name(uid) + ": " + text);
    JsonObject out = pub(msg);
    out.addProperty("token", s(room, "token"));
    out.add("messages", messages(r.conf, room, r.pi("version")));
    return out;
  }

  // ---- wall ---------------------------------------------------------------------------------
  static JsonObject wall(Req r, int v, int pv, int tv) {
    JsonArray liked = new JsonArray();
    for (JsonObject e : r.conf.rows("wall_entries"))
      if (contains(a(e, "users_liked"), r.uid()) && !s(e, "status").equals("d")) liked.add(i(e, "id"));
    return o("wall_entries", r.st.since(r.conf, "wall_entries", v, List.of(), true), "liked", liked, "users", r.st.users(r.conf, pv), "tags", r.since("tags", tv));
  }

  // ---- meetings -----------------------------------------------------------------------------
  static boolean busy(Conf c, int uid, int from, int to, int except) {
    for (JsonObject m : c.rows("meetings")) {
      int st = i(m, "meeting_status");
      if (i(m, "id") != except && !s(m, "status").equals("d") && st != 3 && st != 4 && (i(m, "createdBy") == uid || i(m, "invited") == uid)
          && i(m, "when") < to && from < i(m, "when_until")) return true;
    }
    return false;
  }

  static void checkTerm(Req r, int from, int to, int other, int except) {
    if (to <= from) throw bad(1047, "when_until", "Wrong meeting time");
    String d1 = s(r.conf.config(), "meeting_date_from"), d2 = s(r.conf.config(), "meeting_date_to");
    LocalDate day = Instant.ofEpochSecond(from).atZone(ZONE).toLocalDate();
    if (!d1.isEmpty() && day.isBefore(LocalDate.parse(d1)) || !d2.isEmpty() && day.isAfter(LocalDate.parse(d2))) throw bad(1047, "when", "Outside meeting days");
    if (busy(r.conf, r.uid(), from, to, except)) throw bad(1026, "when", "You already have a meeting at this time");
    if (busy(r.conf, other, from, to, except)) throw bad(1027, "when", "The other participant already has a meeting at this time");
  }

  static Object invite(Req r) {
    int inv = r.pi("invited"), from = r.pi("when"), to = r.pi("when_until");
    if (inv == r.uid() || r.st.member(r.conf, inv, false) == null) throw bad(1017, "invited", "Unknown participant");
    checkTerm(r, from, to, inv, 0);
    JsonObject m = o("id", r.st.id(), "why", r.p("why"), "when", from, "when_until", to, "invited", inv, "createdBy", r.uid(),
        "place", r.json().has("place") ? r.pi("place") : 0, "meeting_status", 0, "awaits_from", inv, "status", "a");
    r.conf.list("meetings").add(r.conf.touch(m));
    r.st.send("push", "user:" + inv, "meeting.meeting.VIEW", r.st.name(r.uid()) + " invites you to a meeting");
    return o("meeting", pub(m));
  }

  static Object changeMeeting(Req r) {
    JsonObject m = r.find("meetings", r.pi("id"));
    int uid = r.uid(), st = r.pi("status");
    if (m == null || s(m, "status").equals("d") || i(m, "createdBy") != uid && i(m, "invited") != uid) throw err(404, 404, "id", "No such meeting");
    int other = i(m, "createdBy") == uid ? i(m, "invited") : i(m, "createdBy");
    if (st == 1) {
      if (i(m, "awaits_from") != uid) throw bad(1048, "status", "Only the invited participant can accept");
      m.addProperty("awaits_from", 0);
    } else if (st == 2 || st == 0) {
      int from = r.json().has("when") ? r.pi("when") : i(m, "when"), to = r.json().has("when_until") ? r.pi("when_until") : i(m, "when_until");
      checkTerm(r, from, to, other, i(m, "id"));
      m.addProperty("when", from);
      m.addProperty("when_until", to);
      if (r.json().has("why")) m.addProperty("why", r.p("why"));
      if (r.json().has("place")) m.addProperty("place", Math.max(0, r.pi("place")));
      m.addProperty("awaits_from", other);
      st = 2;
    } else if (st == 3 || st == 4) m.addProperty("awaits_from", 0);
    else throw bad(1048, "status", "Unknown status");
    m.addProperty("meeting_status", st);
    r.conf.touch(m);
    r.st.send("push", "user:" + other, "meeting.meeting.VIEW", "Meeting status: " + st);
    return o("meeting", pub(m));
  }

  /** Free half-hour terms of both participants within the meeting days, 09:00-17:00. */
  static Object calendar(Req r) {
    int inv = r.pi("invited"), slot = Math.max(900, i(r.conf.config(), "_meetingSlotMinutes") * 60);
    String d1 = s(r.conf.config(), "meeting_date_from"), d2 = s(r.conf.config(), "meeting_date_to");
    LocalDate day = d1.isEmpty() ? LocalDate.now(ZONE) : LocalDate.parse(d1), last = d2.isEmpty() ? day.plusDays(1) : LocalDate.parse(d2);
    JsonArray terms = new JsonArray();
    int now = now();
    for (; !day.isAfter(last); day = day.plusDays(1))
      for (int t = (int) day.atTime(9, 0).atZone(ZONE).toEpochSecond(), end = t + 8 * 3600; t + slot <= end; t += slot)
        if (t > now && !busy(r.conf, r.uid(), t, t + slot, 0) && !busy(r.conf, inv, t, t + slot, 0)) terms.add(o("from", t, "to", t + slot));
    return o("availableTerms", terms);
  }

  // ---- business cards -----------------------------------------------------------------------
  static boolean filled(JsonObject acc) {
    return !s(acc, "firstName").isEmpty() && !s(acc, "lastName").isEmpty() && !(s(acc, "contactEmail").isEmpty() && s(acc, "contactPhone").isEmpty());
  }

  /** Card of subject given to owner; false when owner already holds it. */
  static boolean giveCard(Req r, int owner, int subject) {
    for (JsonObject c : r.conf.rows("business_cards")) {
      if (i(c, "_owner") == owner && i(c, "participantId") == subject && !s(c, "status").equals("d")) return false;
    }
    JsonObject acc = r.st.account(subject), c = o("id", r.st.id(), "participantId", subject, "_owner", owner, "status", "a");
    for (String k : PROFILE) c.addProperty(k, s(acc, k));
    r.conf.list("business_cards").add(r.conf.touch(c));
    r.st.send("push", "user:" + owner, "meeting.business_card.VIEW", "New business card: " + r.st.name(subject));
    return true;
  }

  /** from sends a card to to; with both (QR scan) from also receives to's card. */
  static void exchangeCards(Req r, int from, int to, boolean both) {
    if (!filled(r.st.account(from))) throw bad(1076, "", "Fill in your business card first");
    boolean got = both ? giveCard(r, from, to) : giveCard(r, to, from);
    if (both) giveCard(r, to, from);
    if (!got) throw bad(1022, "", "Business cards already exchanged");
  }

  // ---- hotel-room matching ------------------------------------------------------------------
  static Object matchInvite(Req r) {
    int inv = r.pi("invited"), uid = r.uid();
    JsonObject other = r.st.member(r.conf, inv, false), me = me(r);
    if (other == null || inv == uid) throw bad(1065, "invited", "This participant cannot be invited");
    if (!s(other, "_hotelRoom").isEmpty() || !s(me, "_hotelRoom").isEmpty()) throw bad(1066, "invited", "Room already shared");
    for (JsonObject m : r.conf.rows("hotel_matches")) {
      if (i(m, "_state") == 0 && (i(m, "createdBy") == uid && i(m, "invited") == inv || i(m, "createdBy") == inv && i(m, "invited") == uid))
        throw bad(1068, "invited", "Invitation already sent");
    }
    JsonObject m = o("id", r.st.id(), "invited", inv, "createdBy", uid, "_state", 0, "createdAt", now());
    r.conf.list("hotel_matches").add(m);
    r.st.send("push", "user:" + inv, "hotelMatch.VIEW", r.st.name(uid) + " wants to share a hotel room");
    return o("id", i(m, "id"), "status", 0);
  }

  static Object matchChange(Req r) {
    JsonObject m = r.find("hotel_matches", r.pi("id"));
    int uid = r.uid(), st = r.pi("status");
    if (m == null || i(m, "invited") != uid && i(m, "createdBy") != uid) throw err(404, 404, "id", "No such invitation");
    JsonObject a1 = r.st.member(r.conf, i(m, "createdBy"), true), a2 = r.st.member(r.conf, i(m, "invited"), true);
    int cur = i(m, "_state");
    if (st == 1 && cur == 0 && i(m, "invited") == uid && s(a1, "_hotelRoom").isEmpty() && s(a2, "_hotelRoom").isEmpty()) {
      JsonArray hotels = r.conf.list("hotels");
      String room = "Room " + (100 + r.conf.list("hotel_matches").size() + 1);
      for (JsonObject x : new JsonObject[]{a1, a2}) {
        x.addProperty("_hotelRoom", room);
        if (hotels.size() > 0) x.addProperty("_hotel", s(hotels.get(0), "id"));
        r.conf.touch(x);
      }
      Set<Integer> pair = Set.of(i(m, "createdBy"), i(m, "invited"));
      for (JsonObject o2 : r.conf.rows("hotel_matches"))           // other open invitations of both lapse
        if (o2 != m && i(o2, "_state") == 0 && (pair.contains(i(o2, "createdBy")) || pair.contains(i(o2, "invited"))))
          o2.addProperty("_state", 4);
    } else if (st == 2 && cur == 0 && i(m, "invited") == uid) {
      // rejected
    } else if (st == 4 && (cur == 0 || cur == 1)) {
      if (cur == 1) for (JsonObject x : new JsonObject[]{a1, a2}) { x.remove("_hotelRoom"); x.remove("_hotel"); r.conf.touch(x); }
    } else throw bad(1067, "status", "This invitation cannot be changed");
    m.addProperty("_state", st);
    int other = i(m, "createdBy") == uid ? i(m, "invited") : i(m, "createdBy");
    r.st.send("push", "user:" + other, "hotelMatch.VIEW", "Room sharing status: " + st);
    return o("id", i(m, "id"), "status", st);
  }
}
