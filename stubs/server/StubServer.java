package stubs.server;

// Stand-in for the conference backend the app talks to: https://events.example (the API under
// /api/1 and /api/1/secured, plus the paths fragments build themselves: meeting, hotel-match,
// user-groups-ranking, surveys-results, registration, statistics, chat, wall) and
// https://conference-api.example (conference-group.json, check-general-password.json). Both hosts
// are served on one loopback port and routed purely by path: the setting kikeevents.server points the app at
// https://127.0.0.1:PORT (a self-signed certificate, see keystore()) and keeps the paths. Data lives in memory (Store, loaded from seed.json);
// every write changes the store and shows in later reads. Extras: the chat event stream
// (/.well-known/mercure, text/event-stream), an RSS feed (/rss/{slug}.xml), placeholder images
// (/media/*), uploaded files (/uploads/*), the billing page (/payment/*, always unpaid) and the
// outbox of mails/SMS/pushes (/_stub/outbox.json).
// HTTP/1.1 is spoken over TLS on a plain server socket (the JDK's HttpServer refuses the raw "{" and "[" that
// some of the app's URLs carry). Use: new StubServer() or StubServer.start(port) (0 = free port),
// port(), stop(); main(port).

import com.google.gson.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

import static stubs.server.Store.*;

public final class StubServer {
  static final int USER = 1, NOCONF = 2, ANYONE = 4, OPEN = 8; // OPEN: no token needed under /secured
  static final String POISON = "\u0000";

  interface H { Object run(Req r) throws Exception; }

  static final class Route {
    final Pattern p; final int flags; final H h;
    Route(Pattern p, int flags, H h) { this.p = p; this.flags = flags; this.h = h; }
  }

  /** An API error in the shape the app parses: {"errors":[{code,field,message}],"message"}. */
  static final class ApiError extends RuntimeException {
    final int status; final JsonObject body;
    ApiError(int status, JsonObject body) { super(s(body, "message"), null, false, false); this.status = status; this.body = body; }
  }

  static ApiError err(int status, int code, String field, String message) {
    JsonObject b = o("errors", List.of(o("code", code, "field", field, "message", message)), "message", message);
    if (status == 403) b.addProperty("error", "access_denied");
    return new ApiError(status, b);
  }

  static ApiError bad(int code, String field, String message) { return err(400, code, field, message); }

  /** 401 without "errors": the app refreshes the token unless the message says it is invalid. */
  static ApiError jwt(String message) { return new ApiError(401, o("code", 401, "message", message)); }

  /** One request, with everything the routes need. */
  static final class Req {
    String method, path, rest, slug, base, ctype = ""; byte[] body; OutputStream out; boolean keep;
    Map<String, String> q = new HashMap<>(), hd = new HashMap<>();
    String h(String name) { return hd.getOrDefault(name, ""); }
    boolean secured, admin; Conf conf; JsonObject user; Matcher m; Store st;
    JsonObject json; Map<String, Object[]> files = new HashMap<>();

    JsonObject json() {
      if (json != null) return json;
      json = new JsonObject();
      if (ctype.startsWith("multipart/")) multipart();
      else try {
        String t = new String(body, StandardCharsets.UTF_8).trim();
        if (t.startsWith("{")) json = JsonParser.parseString(t).getAsJsonObject();
        else if (t.contains("=")) for (String kv : t.split("&")) { String[] p = kv.split("=", 2); json.addProperty(dec(p[0]), p.length > 1 ? dec(p[1]) : ""); }
      } catch (Exception e) { throw bad(400, "", "Malformed request body"); }
      return json;
    }

    void multipart() {
      Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
      if (!bm.find()) return;
      byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
      int pos = indexOf(body, delim, 0);
      while (pos >= 0) {
        int start = pos + delim.length;
        if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
        int next = indexOf(body, delim, start);
        if (next < 0) break;
        int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (hdrEnd < 0 || hdrEnd > next) break;
        String hdr = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
        Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(hdr), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(hdr);
        Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(hdr);
        if (n.find()) {
          if (f.find()) files.put(n.group(1), new Object[]{f.group(1), ct.find() ? ct.group(1).trim() : "application/octet-stream", data});
          else json.addProperty(n.group(1), new String(data, StandardCharsets.UTF_8));
        }
        pos = next;
      }
    }

    String p(String k) { return s(json(), k); }
    JsonObject find(String list, int id) { return conf.find(list, id); }
    int pi(String k) { return i(json(), k); }
    int g(int n) { return Integer.parseInt(m.group(n)); }
    int uid() { if (user == null) throw err(401, 401, "", "Login required"); return i(user, "id"); }
    boolean isAdmin() { return user != null && (b(user, "admin") || s(user, "role").matches("ROLE_(BACKEND|SUPER_ADMIN)")); }
    List<Integer> groups() { return st.groupsOf(conf, user); }
    JsonArray since(String list, int v) { return st.since(conf, list, v, groups(), isAdmin()); }
    /** Stores an uploaded file part and returns its URL (with the {base} placeholder). */
    String upload(String part) {
      json();
      Object[] f = files.get(part);
      if (f == null || ((byte[]) f[2]).length == 0) return null;
      String ext = ((String) f[0]).contains(".") ? ((String) f[0]).substring(((String) f[0]).lastIndexOf('.')) : ".bin";
      String name = st.token("f") + ext;
      st.uploads.put(name, new Object[]{f[1], f[2]});
      return "{base}/uploads/" + name;
    }
  }

  static int indexOf(byte[] h, byte[] n, int from) {
    outer:
    for (int k = Math.max(0, from); k <= h.length - n.length; k++) {
      for (int j = 0; j < n.length; j++) if (h[k + j] != n[j]) continue outer;
      return k;
    }
    return -1;
  }

  static String dec(String v) { try { return URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (Exception e) { return v; } }

  final Store store;
  final ServerSocket server;
  final ExecutorService pool;
  final Set<Socket> open = ConcurrentHashMap.newKeySet();
  final List<Route> routes = new ArrayList<>();
  volatile boolean running = true;

  public StubServer() throws IOException { this(0); }

  /** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
  public StubServer(int port) throws IOException {
    System.setProperty("java.awt.headless", "true");
    store = new Store();
    Routes.register(this);
    pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
    server = tls().getServerSocketFactory().createServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
    pool.execute(() -> {
      while (running) try { Socket c = server.accept(); open.add(c); pool.execute(() -> serve(c)); } catch (IOException e) { if (!running) return; }
    });
  }

  static final char[] KEY_PASSWORD = "kikeevents-stub".toCharArray();

  /**
   * The app speaks https only, so the stand-in does too: a self-signed certificate for 127.0.0.1,
   * made once with the JDK's keytool into keystore() (also the trust store a client points
   * javax.net.ssl.trustStore at; the launcher and the tests do).
   */
  public static File keystore() throws IOException {
    File ks = new File(System.getProperty("stub.keystore", System.getProperty("java.io.tmpdir") + "/kikeevents-stub-tls.p12"));
    if (!ks.exists()) {
      String pass = new String(KEY_PASSWORD);
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
          "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650",
          "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", pass, "-keypass", pass).inheritIO().start();
      try {
        if (p.waitFor() != 0) throw new IOException("keytool failed");
      } catch (InterruptedException e) { throw new InterruptedIOException(); }
    }
    return ks;
  }

  static javax.net.ssl.SSLContext tls() throws IOException {
    try (InputStream in = new FileInputStream(keystore())) {
      java.security.KeyStore k = java.security.KeyStore.getInstance("PKCS12");
      k.load(in, KEY_PASSWORD);
      javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(k, KEY_PASSWORD);
      javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
      ctx.init(kmf.getKeyManagers(), null, null);
      return ctx;
    } catch (java.security.GeneralSecurityException e) { throw new IOException(e); }
  }

  /** Makes this JVM's https clients trust the stand-in's certificate (and nothing else). */
  public static void trustIt() throws IOException {
    System.setProperty("javax.net.ssl.trustStore", keystore().getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", new String(KEY_PASSWORD));
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  public static StubServer start(int port) throws IOException { return new StubServer(port); }

  public int port() { return server.getLocalPort(); }

  public String baseUrl() { return "https://127.0.0.1:" + port(); }

  public void stop() {
    running = false;
    for (List<BlockingQueue<String>> l : store.streams.values()) for (BlockingQueue<String> q : l) q.offer(POISON);
    try { server.close(); } catch (IOException ignored) { }
    for (Socket c : open) try { c.close(); } catch (IOException ignored) { }
    pool.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println("Conference backend stand-in listening on " + s.baseUrl());
    Thread.currentThread().join();   // the server's threads are daemons
  }

  void on(String regex, int flags, H h) { routes.add(new Route(Pattern.compile(regex), flags, h)); }

  // ---- HTTP/1.1 on a plain socket: the JDK's HttpServer refuses the raw "{", "[" the app leaves
  // in some URLs (hotels, notifications, streams and static pages append their JSON body).
  static String line(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != '\n'; ) { if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8); if (c != '\r') b.write(c); }
    return b.toString(StandardCharsets.UTF_8);
  }

  void serve(Socket c) {
    try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = new BufferedOutputStream(c.getOutputStream())) {
      c.setSoTimeout(120000);
      for (String rl; running && (rl = line(in)) != null; ) {
        if (rl.isEmpty()) continue;
        String[] p = rl.split(" ");
        Req r = new Req();
        r.st = store; r.out = out; r.method = p[0];
        for (String h; !(h = line(in)).isEmpty(); ) { int k = h.indexOf(':'); if (k > 0) r.hd.put(h.substring(0, k).trim().toLowerCase(), h.substring(k + 1).trim()); }
        if ("100-continue".equalsIgnoreCase(r.h("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
        if (!r.h("content-length").isEmpty()) r.body = in.readNBytes(Integer.parseInt(r.h("content-length")));
        else if (r.h("transfer-encoding").equalsIgnoreCase("chunked")) {
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(in.readNBytes(n));
          while (!line(in).isEmpty()) { }
          r.body = b.toByteArray();
        } else r.body = new byte[0];
        String target = p.length > 1 ? p[1] : "/";
        int qm = target.indexOf('?');
        r.path = dec(target.substring(0, qm < 0 ? target.length() : qm).replace("+", "%2B"));
        if (qm >= 0) for (String kv : target.substring(qm + 1).split("&")) { String[] x = kv.split("=", 2); r.q.put(dec(x[0]), x.length > 1 ? dec(x[1]) : ""); }
        r.keep = !r.h("connection").equalsIgnoreCase("close") && rl.endsWith("HTTP/1.1");
        if (!handle(r)) return;
      }
    } catch (Exception ignored) {
    } finally { open.remove(c); }
  }

  /** Answers one request; false when the connection must close. */
  boolean handle(Req r) throws IOException {
    r.base = "https://" + (r.h("host").isEmpty() ? "127.0.0.1:" + port() : r.h("host"));
    r.ctype = r.h("content-type");
    try {
      if (r.path.equals("/.well-known/mercure")) { sse(r); return false; }
      Object res = special(r);
      if (res == null) res = api(r);
      if (res instanceof byte[][]) { byte[][] b = (byte[][]) res; send(r, 200, new String(b[0], StandardCharsets.UTF_8), b[1]); }
      else send(r, 200, "application/json; charset=utf-8", json(res, r.base));
    } catch (ApiError e) {
      send(r, e.status, "application/json; charset=utf-8", json(e.body, r.base));
    } catch (Exception e) {
      e.printStackTrace();
      send(r, 500, "application/json; charset=utf-8", json(err(500, 500, "", "Internal error").body, r.base));
    }
    return r.keep;
  }

  static byte[] json(Object res, String base) {
    String t = res == null ? "{}" : GSON.toJson(res instanceof JsonElement ? res : tree(res));
    return t.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
  }

  static void send(Req r, int status, String type, byte[] body) throws IOException {
    if (Boolean.getBoolean("stub.log")) System.out.println("stub: " + r.method + " " + r.path + " " + new String(r.body, StandardCharsets.UTF_8) + " -> " + status + " " + new String(body, 0, Math.min(body.length, 300), StandardCharsets.UTF_8));
    String reason = Map.of(200, "OK", 400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found").getOrDefault(status, "Error");
    String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
        + "\r\nConnection: " + (r.keep ? "keep-alive" : "close") + "\r\n\r\n";
    r.out.write(head.getBytes(StandardCharsets.UTF_8));
    if (!r.method.equals("HEAD")) r.out.write(body);
    r.out.flush();
  }

  Object api(Req r) throws Exception {
    String[] seg = r.path.replaceAll("^/+|/+$", "").split("/");
    int k = 0;
    if (seg.length >= 2 && seg[0].equals("api") && seg[1].equals("1")) {
      k = 2;
      if (k + 1 < seg.length && seg[k].equals("admin") && seg[k + 1].equals("secured")) { r.admin = r.secured = true; k += 2; }
      else if (k < seg.length && seg[k].equals("secured")) { r.secured = true; k++; }
      if (k + 1 < seg.length && seg[k].equals("user") && store.confs.containsKey(seg[k + 1])) k++;
      if (k + 1 < seg.length && store.confs.containsKey(seg[k])) r.slug = seg[k++];
    }
    r.rest = String.join("/", Arrays.copyOfRange(seg, k, seg.length));
    Route route = null;
    for (Route rt : routes) { Matcher m = rt.p.matcher(r.rest); if (m.matches()) { route = rt; r.m = m; break; } }
    if (route == null) throw err(404, 404, "", "No such endpoint");
    synchronized (store) {
      // who is calling: a token that is unknown, expired or absent counts only where needed
      String auth = r.h("authorization");
      String tok = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
      long[] t = store.access.get(tok);
      String problem = tok.isEmpty() ? "JWT Token not found" : t == null ? "Invalid JWT Token" : t[1] < System.currentTimeMillis() ? "Expired JWT Token" : null;
      if (problem == null) r.user = store.account((int) t[0]);
      if (r.user != null && b(r.user, "blocked")) { r.user = null; problem = "Invalid JWT Token"; }
      if (r.user == null && (r.secured && (route.flags & OPEN) == 0 || (route.flags & USER) != 0)) {
        if (!tok.isEmpty() || r.secured) throw jwt(problem == null ? "Invalid JWT Token" : problem);
        throw err(401, 401, "", "Login required");
      }
      if (r.admin && !r.isAdmin() && !(r.rest.equals("notification.json") && s(r.user, "role").equals("ROLE_PUSHER")))
        throw err(403, 903, "", "Administrator rights required");
      if ((route.flags & NOCONF) == 0) {
        r.conf = r.slug != null ? store.confs.get(r.slug) : store.confs.get(r.q.getOrDefault("lang", ""));
        if (r.conf == null) r.conf = r.user != null ? store.confOf(i(r.user, "id")) : store.confs.values().iterator().next();
        if ((route.flags & ANYONE) == 0) {
          boolean open = i(r.conf.info(), "security_mode") == 0;
          if (r.user != null && store.member(r.conf, i(r.user, "id"), false) == null) {
            if (open) store.member(r.conf, i(r.user, "id"), true);
            else if (!r.isAdmin()) throw err(403, 903, "", "You are not a participant of this event");
          } else if (r.user == null && !open) throw err(403, 903, "", "This event requires login");
        }
        if (r.user != null && r.slug != null && store.member(r.conf, i(r.user, "id"), false) != null) store.current.put(i(r.user, "id"), r.slug);
      }
      return route.h.run(r);
    }
  }

  // ---- non-JSON endpoints -------------------------------------------------------------------
  Object special(Req r) throws Exception {
    String p = r.path;
    if (p.endsWith(".pdf") && p.startsWith("/media/")) return new byte[][]{"application/pdf".getBytes(), pdf(p.substring(7))};
    if (p.startsWith("/media/")) return new byte[][]{"image/png".getBytes(), image(p)};
    if (p.startsWith("/uploads/")) {
      Object[] f = store.uploads.get(p.substring(9));
      if (f == null) throw err(404, 404, "", "No such file");
      return new byte[][]{((String) f[0]).getBytes(), (byte[]) f[1]};
    }
    if (p.equals("/_stub/outbox.json")) synchronized (store) { return o("outbox", store.outbox.deepCopy()); }
    if (p.startsWith("/payment/")) synchronized (store) { return Routes.paymentPage(this, r, p.substring(9)); }
    Matcher m = Pattern.compile("/rss/([\\w-]+)\\.xml").matcher(p);
    if (m.matches()) synchronized (store) { return Routes.rss(this, r, m.group(1)); }
    return null;
  }

  /** A small coloured PNG for any /media/ path: the seed's pictures (speakers, logos, splash). */
  static byte[] image(String name) throws IOException {
    int w = name.contains("splash") ? 360 : 160, h = name.contains("splash") ? 640 : 160;
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = img.createGraphics();
    g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
    g.fillRect(0, 0, w, h);
    g.setColor(Color.WHITE);
    g.fillOval(w / 4, h / 2 - w / 4, w / 2, w / 2);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** A one-page PDF for the seed's materials (/media/*.pdf). */
  static byte[] pdf(String title) {
    String text = "BT /F1 20 Tf 72 720 Td (" + title.replaceAll("[^\\w .-]", "") + ") Tj ET";
    String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
    StringBuilder b = new StringBuilder("%PDF-1.4\n"), x = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
    for (int k = 0; k < obj.length; k++) {
      x.append(String.format("%010d 00000 n \n", b.length()));
      b.append(k + 1).append(" 0 obj\n").append(obj[k]).append("\nendobj\n");
    }
    int at = b.length();
    b.append(x).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
    return b.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  /** The chat's live stream (Mercure-style): ?topic=<chatRoomTopic>, Bearer <room token>. */
  void sse(Req r) throws IOException {
    String topic = r.q.getOrDefault("topic", ""), auth = r.h("authorization");
    String tok = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    boolean ok = false, found = false;
    synchronized (store) {
      for (Conf c : store.confs.values()) for (JsonObject room : c.rows("chat_rooms")) {
        if (!s(room, "chatRoomTopic").equals(topic)) continue;
        found = true;
        long[] t = store.access.get(tok);
        ok |= tok.equals(s(room, "token")) || t != null && t[1] > System.currentTimeMillis() && Social.inRoom(room, (int) t[0]);
      }
    }
    if (!found || !ok) {
      r.keep = false;
      send(r, found ? 401 : 404, "application/json", json(found ? jwt("Invalid JWT Token").body : err(404, 404, "topic", "Unknown topic").body, r.base));
      return;
    }
    BlockingQueue<String> q = new LinkedBlockingQueue<>();
    List<BlockingQueue<String>> subs = store.streams.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
    subs.add(q);
    OutputStream os = r.out;
    try {
      os.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n: connected\n\n".getBytes(StandardCharsets.UTF_8));
      os.flush();
      while (running) {
        String m = q.poll(15, TimeUnit.SECONDS);
        if (POISON.equals(m)) break;
        String ev = m == null ? ": keepalive\n\n" : "id: " + i(JsonParser.parseString(m).getAsJsonObject(), "id") + "\nevent: message\ndata: " + m.replace("{base}", r.base) + "\n\n";
        os.write(ev.getBytes(StandardCharsets.UTF_8));
        os.flush();
      }
    } catch (IOException | InterruptedException ignored) {
    } finally { subs.remove(q); }
  }
}
