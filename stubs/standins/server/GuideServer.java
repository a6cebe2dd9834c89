/*
 * Stand-in for the app's own servers (the hosts under ".example" in the code), run on this
 * machine. One small HTTP server that does the work of every endpoint the app calls, routed by
 * path whatever host the app named:
 *
 *   POST /user/login/app.login.service     email+password -> {id, access_token}
 *   POST /user/login/app.signup.service    email, name -> {user_id, access_token}; 400 email_exists,
 *                                          password_not_set
 *   GET|POST /user/resetpassword/          form; email+password sets the password
 *   POST /c/-/sync                         per-user sync items (bookmarks, user_properties, checkins,
 *                                          citywalks, ...); answers current_time_timestamp and the
 *                                          items changed since previous_sync_time_timestamp;
 *                                          the pro and purchase properties are the server's
 *                                          own: a client's are ignored (setUserProperty sets
 *                                          them)
 *   GET  /bundle.json?loc_id=..            weather/events/.. files, others' check-ins, mini guides,
 *                                          public city walks for the location
 *   GET  /layer/fetch_layers?tokens=a,b    mini guides by token; /layer/layers_for_user?location=
 *   GET  /connect/fetch_conversation?since=, POST /connect/post_message: the user's chat;
 *   POST /connect/host_message (user_id, contents[, type]) lets a host answer
 *   /remote_data_service/hotel_check, hotel_prefetch: hotel availability from data/hotels.json
 *   GET  /remote_data_service/tour_availability: tour availability from data/tours.json
 *   GET  /directions/v5/<user>/<profile>/<lng,lat;..>: a straight-line walking route
 *   POST /photo/upload (body = image) -> {guid, url}; GET /photo/<guid>.jpg
 *   any other GET: the file at data/<path> (JSON, .article, zips with HTTP Range, .db, images,
 *   list_challenges.json), e.g. data/ios/urchin_5/offline/<id>.zip.
 *
 * Users, tokens, sync items, messages and photos live in memory. Credentials come as the app sends
 * them: "Authorization: Basic base64(userId:accessToken)"; a bad one gets HTTP 403.
 *
 * The app reaches it when the system property droidguide.server is set (e.g.
 * -Ddroidguide.server=http://127.0.0.1:8080, read by util.Network.serverUrl). Start it with
 *   java stubs/standins/server/GuideServer.java [port] [data folder]
 * or GuideServer.start(port) from a test. Plain JDK (com.sun.net.httpserver), no library.
 */
package standins.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers every request on one handler: serve builds a Req from the query string and, for form
 * posts, also from the body, then, holding the server's lock, picks a handler by exact path or
 * path prefix, so the in-memory maps of users, sync items, messages and photos are touched by one
 * request at a time. A handler's result decides the reply: null (only chosen for GET and HEAD)
 * serves a file from the data folder, a byte array goes out as JPEG, a String as HTML and anything
 * else as JSON written by the nested Json class. An HttpError becomes a JSON body {"error":
 * message} with its status code, while any other runtime failure gives a 500 with the exception
 * text. Sync stores each posted item unless the stored copy has a newer updated_at_timestamp, and
 * in both cases stamps it with the server time. It then returns every item of the kept types
 * stamped at or after the client's previous_sync_time_timestamp, which includes the items just
 * posted whenever that time is not later than now.
 */
public class GuideServer {
  public static final String DEFAULT_DATA = "stubs/standins/server/data";
  private static final Charset UTF8 = Charset.forName("UTF-8");
  /** Types whose items are kept but never served back (only echoed, userevents). */
  private static final List<String> LOG_TYPES = Arrays.asList("userevents", "notification_endpoints");
  /**
   * Account properties that only the server sets (pro comes from a store purchase), besides the
   * partial-pro purchases "iap:...premium_<location>" (see isServerProperty).
   */
  private static final List<String> SERVER_PROPERTIES =
      Arrays.asList("UserIsValvovioPro", "UserIsNewValvovioPro");

  private final HttpServer http;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final File data;
  private final SecureRandom random = new SecureRandom();

  private final Map<String, User> usersById = new HashMap<String, User>();
  private final Map<String, User> usersByEmail = new HashMap<String, User>();
  /** Sync items: user id -> type -> item id -> item. */
  private final Map<String, Map<String, Map<String, Item>>> items =
      new HashMap<String, Map<String, Map<String, Item>>>();
  private final List<Map<String, Object>> userEvents = new ArrayList<Map<String, Object>>();
  /** Chat: user id -> messages, oldest first. */
  private final Map<String, List<Map<String, Object>>> messages =
      new HashMap<String, List<Map<String, Object>>>();
  private final Map<String, byte[]> photos = new HashMap<String, byte[]>();

  static class User {
    String id, email, name, password, pictureUrl;
    final List<String> tokens = new ArrayList<String>();
    long updated;
  }

  static class Item {
    Map<String, Object> json;
    long serverTime;
  }

  static class HttpError extends Exception {
    final int code;
    HttpError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private GuideServer(int port, File data) throws IOException {
    this.data = data;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        serve(exchange);
      }
    });
    http.setExecutor(executor);
  }

  public static GuideServer start(int port) throws IOException {
    return start(port, new File(System.getProperty("droidguide.server.data", DEFAULT_DATA)));
  }

  public static GuideServer start(int port, File dataFolder) throws IOException {
    GuideServer server = new GuideServer(port, dataFolder);
    server.http.start();
    return server;
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  /** For example "http://127.0.0.1:8080", the value for the droidguide.server property. */
  public String getUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  /** Sets an account property as the server's own side does (a store purchase grants pro). */
  public synchronized void setUserProperty(String userId, String name, String value) {
    Map<String, Object> property = new LinkedHashMap<String, Object>();
    property.put("id", name);
    property.put("name", name);
    property.put("value", value);
    property.put("created_at_timestamp", now());
    property.put("updated_at_timestamp", now());
    Map<String, Item> ofType = itemsOf(userId).get("user_properties");
    if (ofType == null) {
      ofType = new LinkedHashMap<String, Item>();
      itemsOf(userId).put("user_properties", ofType);
    }
    Item item = new Item();
    item.json = property;
    item.serverTime = now();
    ofType.put(name, item);
  }

  public void stop() {
    http.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    GuideServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
    System.out.println("Guide stand-in server on " + server.getUrl() + ", data in "
        + server.data.getAbsolutePath() + "; run the app with -Ddroidguide.server="
        + server.getUrl());
  }

  // ---------------------------------------------------------------- routing

  /** One request: path, parameters (query and form), JSON or raw body. */
  class Req {
    final HttpExchange ex;
    final String path;
    final Map<String, String> params = new LinkedHashMap<String, String>();
    byte[] body;

    Req(HttpExchange ex) throws IOException {
      this.ex = ex;
      this.path = ex.getRequestURI().getRawPath();
      parseForm(ex.getRequestURI().getRawQuery(), params);
      body = readAll(ex.getRequestBody());
      String type = ex.getRequestHeaders().getFirst("Content-Type");
      if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
        parseForm(new String(body, UTF8), params);
      }
    }

    String param(String name) {
      return params.get(name);
    }

    String require(String name) throws HttpError {
      String value = params.get(name);
      if (value == null || value.length() == 0) {
        throw new HttpError(400, "missing_" + name);
      }
      return value;
    }
  }

  private void serve(HttpExchange ex) throws IOException {
    try {
      Req r = new Req(ex);
      String p = r.path;
      String method = ex.getRequestMethod();
      Object answer;
      synchronized (this) {
        if (p.equals("/user/login/app.login.service")) {
          answer = login(r);
        } else if (p.equals("/user/login/app.signup.service")) {
          answer = signup(r);
        } else if (p.startsWith("/user/resetpassword")) {
          answer = resetPassword(r);
        } else if (p.equals("/c/-/sync")) {
          answer = sync(r);
        } else if (p.equals("/bundle.json")) {
          answer = bundle(r);
        } else if (p.equals("/layer/fetch_layers")) {
          answer = fetchLayers(r);
        } else if (p.equals("/layer/layers_for_user")) {
          answer = layersForUser(r);
        } else if (p.equals("/connect/fetch_conversation")) {
          answer = conversation(user(r, true), sinceParam(r));
        } else if (p.equals("/connect/post_message")) {
          answer = postMessage(r);
        } else if (p.equals("/connect/host_message")) {
          answer = hostMessage(r);
        } else if (p.equals("/remote_data_service/hotel_check")) {
          user(r, false);
          answer = hotelCheck(r.require("ids"), date(r.require("in")), date(r.require("out")),
              r.param("persons") != null ? r.param("persons") : "2");
        } else if (p.equals("/remote_data_service/hotel_prefetch")) {
          answer = hotelPrefetch(r);
        } else if (p.equals("/remote_data_service/tour_availability")) {
          answer = tourAvailability(r);
        } else if (p.startsWith("/directions/v5/")) {
          answer = directions(r);
        } else if (p.equals("/photo/upload")) {
          answer = uploadPhoto(r);
        } else if (p.startsWith("/photo/") && photos.containsKey(name(p))) {
          answer = photos.get(name(p));
        } else if (method.equals("GET") || method.equals("HEAD")) {
          answer = null;
        } else {
          throw new HttpError(404, "not_found");
        }
      }
      if (answer == null) {
        serveFile(ex, p);
      } else if (answer instanceof byte[]) {
        send(ex, 200, "image/jpeg", (byte[]) answer);
      } else if (answer instanceof String) {
        send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(UTF8));
      } else {
        send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(UTF8));
      }
    } catch (HttpError e) {
      Map<String, Object> error = new LinkedHashMap<String, Object>();
      error.put("error", e.getMessage());
      send(ex, e.code, "application/json; charset=utf-8", Json.write(error).getBytes(UTF8));
    } catch (RuntimeException e) {
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
    } finally {
      ex.close();
    }
  }

  private static String name(String path) {
    String last = path.substring(path.lastIndexOf('/') + 1);
    return last.endsWith(".jpg") ? last.substring(0, last.length() - 4) : last;
  }

  // ---------------------------------------------------------------- users

  /**
   * The user of the request's Basic credentials. A bad header is a 403; without credentials the
   * result is null, or a 403 when required.
   */
  private User user(Req r, boolean required) throws HttpError {
    String header = r.ex.getRequestHeaders().getFirst("Authorization");
    if (header == null) {
      if (required) {
        throw new HttpError(403, "not_authenticated");
      }
      return null;
    }
    if (!header.startsWith("Basic ")) {
      throw new HttpError(403, "bad_credentials");
    }
    String pair;
    try {
      pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF8);
    } catch (RuntimeException e) {
      throw new HttpError(403, "bad_credentials");
    }
    int colon = pair.indexOf(':');
    User user = colon < 0 ? null : usersById.get(pair.substring(0, colon));
    if (user == null || !user.tokens.contains(pair.substring(colon + 1))) {
      throw new HttpError(403, "bad_credentials");
    }
    return user;
  }

  private String newId(int bytes) {
    byte[] b = new byte[bytes];
    random.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02x", x & 0xff));
    }
    return sb.toString();
  }

  private static boolean isServerProperty(String name) {
    return SERVER_PROPERTIES.contains(name)
        || (name.startsWith("iap:") && name.contains("premium_"));
  }

  private User newUser(String email, String name) {
    User user = new User();
    user.id = newId(8);
    user.email = email;
    user.name = name;
    user.updated = now();
    usersById.put(user.id, user);
    if (email != null) {
      usersByEmail.put(email.toLowerCase(Locale.US), user);
    }
    return user;
  }

  private String newToken(User user) {
    String token = newId(16);
    user.tokens.add(token);
    return token;
  }

  private Object login(Req r) throws HttpError {
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    String email = r.require("email");
    User user = usersByEmail.get(email.toLowerCase(Locale.US));
    if (user == null || user.password == null || !user.password.equals(r.param("password"))) {
      throw new HttpError(401, "wrong_credentials");
    }
    answer.put("id", user.id);
    answer.put("access_token", newToken(user));
    answer.put("name", user.name);
    answer.put("email", user.email);
    return answer;
  }

  private Object signup(Req r) throws HttpError {
    String email = r.require("email").trim();
    if (!email.matches("[^@\\s]+@[^@\\s]+")) {
      throw new HttpError(400, "invalid_email");
    }
    User existing = usersByEmail.get(email.toLowerCase(Locale.US));
    if (existing != null) {
      throw new HttpError(400, existing.password == null ? "password_not_set" : "email_exists");
    }
    String name = r.param("name");
    User user = newUser(email, name == null || name.length() == 0 ? email : name);
    user.password = r.param("password");
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("user_id", user.id);
    answer.put("access_token", newToken(user));
    return answer;
  }

  /** The page the app opens to set a password; a POST of email and password sets it. */
  private Object resetPassword(Req r) throws HttpError {
    String email = r.param("email");
    String password = r.param("password");
    if (email == null || password == null) {
      return "<html><body><form method=\"post\">Email <input name=\"email\"> New password "
          + "<input name=\"password\" type=\"password\"> <input type=\"submit\"></form></body></html>";
    }
    User user = usersByEmail.get(email.trim().toLowerCase(Locale.US));
    if (user == null) {
      throw new HttpError(404, "unknown_email");
    }
    if (password.length() < 4) {
      throw new HttpError(400, "password_too_short");
    }
    user.password = password;
    user.updated = now();
    return "<html><body>Password set for " + user.email + ".</body></html>";
  }

  // ---------------------------------------------------------------- sync

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }

  private Map<String, Map<String, Item>> itemsOf(String userId) {
    Map<String, Map<String, Item>> byType = items.get(userId);
    if (byType == null) {
      byType = new TreeMap<String, Map<String, Item>>();
      items.put(userId, byType);
    }
    return byType;
  }

  @SuppressWarnings("unchecked")
  private Object sync(Req r) throws HttpError {
    User user = user(r, true);
    Object parsed;
    try {
      parsed = Json.parse(new String(r.body, UTF8));
    } catch (RuntimeException e) {
      throw new HttpError(400, "bad_json");
    }
    if (!(parsed instanceof Map)) {
      throw new HttpError(400, "expected_json_object");
    }
    Map<String, Object> request = (Map<String, Object>) parsed;
    long previous = number(request.get("previous_sync_time_timestamp"));
    long now = now();
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    Map<String, Map<String, Item>> mine = itemsOf(user.id);
    Map<String, List<Object>> echoes = new TreeMap<String, List<Object>>();
    for (Map.Entry<String, Object> entry : request.entrySet()) {
      String type = entry.getKey();
      if (!(entry.getValue() instanceof List) || type.equals("users")) {
        continue;
      }
      List<Object> echo = new ArrayList<Object>();
      echoes.put(type, echo);
      for (Object o : (List<Object>) entry.getValue()) {
        if (!(o instanceof Map)) {
          continue;
        }
        Map<String, Object> thing = new LinkedHashMap<String, Object>((Map<String, Object>) o);
        if (type.equals("userevents")) {
          thing.put("id", thing.get("event_id"));
          thing.put("user_id", user.id);
          userEvents.add(thing);
          echo.add(thing);
          continue;
        }
        Object id = type.equals("notification_endpoints") ? thing.get("notification_token")
            : thing.get("id");
        if (id == null) {
          continue;
        }
        if (type.equals("user_properties")) {
          if (isServerProperty(id.toString())) {
            continue;
          }
          thing.put("name", id);
        } else if (type.equals("citywalks")) {
          thing.put("walk_author_userid", user.id);
          thing.put("walk_author_username", user.name);
        }
        Map<String, Item> ofType = mine.get(type);
        if (ofType == null) {
          ofType = new LinkedHashMap<String, Item>();
          mine.put(type, ofType);
        }
        Item stored = ofType.get(id.toString());
        // The newer edit wins; an older one gets the stored item back.
        if (stored == null || number(thing.get("updated_at_timestamp"))
            >= number(stored.json.get("updated_at_timestamp"))) {
          stored = new Item();
          stored.json = thing;
          ofType.put(id.toString(), stored);
        }
        stored.serverTime = now;
      }
    }
    for (Map.Entry<String, Map<String, Item>> ofType : mine.entrySet()) {
      if (LOG_TYPES.contains(ofType.getKey())) {
        continue;
      }
      List<Object> changed = new ArrayList<Object>();
      for (Item item : ofType.getValue().values()) {
        if (item.serverTime >= previous) {
          changed.add(item.json);
        }
      }
      if (!changed.isEmpty()) {
        answer.put(ofType.getKey(), changed);
      }
    }
    List<Object> userevents = echoes.get("userevents");
    if (userevents != null && !userevents.isEmpty()) {
      answer.put("userevents", userevents);
    }
    if (request.containsKey("users") || user.updated >= previous) {
      Map<String, Object> me = new LinkedHashMap<String, Object>();
      me.put("id", user.id);
      me.put("name", user.name);
      me.put("email", user.email);
      me.put("picture_url", user.pictureUrl);
      me.put("updated_at_timestamp", user.updated);
      answer.put("users", Collections.singletonList(me));
    }
    answer.put("current_time_timestamp", now);
    return answer;
  }

  private static long number(Object o) {
    if (o instanceof Number) {
      return ((Number) o).longValue();
    }
    if (o instanceof String) {
      try {
        return (long) Double.parseDouble((String) o);
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  private static boolean truthy(Object o) {
    return Boolean.TRUE.equals(o) || "true".equals(o) || "1".equals(o)
        || (o instanceof Number && ((Number) o).intValue() != 0);
  }

  private String property(String userId, String name) {
    Map<String, Item> props = itemsOf(userId).get("user_properties");
    Item item = props == null ? null : props.get(name);
    return item == null || item.json.get("value") == null ? null : item.json.get("value").toString();
  }

  // ---------------------------------------------------------------- bundle and layers

  @SuppressWarnings("unchecked")
  private Object bundle(Req r) throws HttpError {
    String locId = r.require("loc_id");
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    // Per-location arrays from the data folder: data/bundle/<key>/<loc_id>.json.
    File[] keys = new File(data, "bundle").listFiles();
    if (keys != null) {
      for (File key : keys) {
        Object array = readJson(new File(key, locId + ".json"));
        if (array instanceof List) {
          answer.put(key.getName(), array);
        }
      }
    }
    List<Object> checkins = list(answer, "checkin");
    List<Object> walks = list(answer, "citywalk");
    for (Map.Entry<String, Map<String, Map<String, Item>>> entry : items.entrySet()) {
      User author = usersById.get(entry.getKey());
      if ("Private".equals(property(author.id, "TravelLogPrivacy"))) {
        continue;
      }
      Map<String, Item> userCheckins = entry.getValue().get("checkins");
      for (Item item : userCheckins == null ? Collections.<Item>emptyList() : userCheckins.values()) {
        Map<String, Object> c = item.json;
        if (locId.equals(String.valueOf(c.get("loc_id"))) && !truthy(c.get("is_deleted"))) {
          checkins.add(asTip(c, author));
        }
      }
      Map<String, Item> userWalks = entry.getValue().get("citywalks");
      for (Item item : userWalks == null ? Collections.<Item>emptyList() : userWalks.values()) {
        Map<String, Object> w = item.json;
        if (locId.equals(String.valueOf(w.get("location_id"))) && truthy(w.get("is_public"))
            && !truthy(w.get("is_deleted"))) {
          Map<String, Object> walk = new LinkedHashMap<String, Object>(w);
          if (!walk.containsKey("from_bookmarks")) {
            walk.put("from_bookmarks", false);
          }
          walks.add(walk);
        }
      }
    }
    List<Object> layers = list(answer, "layer");
    boolean premium = "1".equals(r.param("add_premium"));
    for (Map<String, Object> layer : layers()) {
      if (locId.equals(String.valueOf(layer.get("location_id")))
          && (premium || !truthy(layer.get("premium")))) {
        layers.add(layer);
      }
    }
    return answer;
  }

  @SuppressWarnings("unchecked")
  private static List<Object> list(Map<String, Object> map, String key) {
    if (!(map.get(key) instanceof List)) {
      map.put(key, new ArrayList<Object>());
    }
    return (List<Object>) map.get(key);
  }

  /** A synced check-in as the bundle gives others' tips. */
  private static Map<String, Object> asTip(Map<String, Object> c, User author) {
    Map<String, Object> tip = new LinkedHashMap<String, Object>();
    tip.put("id", c.get("id"));
    Object created = c.containsKey("created_timestamp") ? c.get("created_timestamp")
        : c.get("updated_at_timestamp");
    tip.put("created_at_timestamp", number(created));
    tip.put("updated_at_timestamp", number(c.get("updated_at_timestamp")));
    tip.put("event_attending_count", 0);
    tip.put("loc_id", c.get("loc_id"));
    tip.put("poi_id", c.get("poi_id"));
    tip.put("message", c.get("message"));
    tip.put("picture_url", c.get("picture_url"));
    tip.put("thumbnail_url", c.containsKey("thumbnail_url") ? c.get("thumbnail_url") : c.get("picture_url"));
    if (c.get("image_width") != null && c.get("image_height") != null) {
      Map<String, Object> size = new LinkedHashMap<String, Object>();
      size.put("width", c.get("image_width"));
      size.put("height", c.get("image_height"));
      tip.put("image_size", size);
    }
    Map<String, Object> by = new LinkedHashMap<String, Object>();
    by.put("id", author.id);
    by.put("name", author.name);
    by.put("username", author.name);
    by.put("picture_url", author.pictureUrl);
    tip.put("created_by", by);
    return tip;
  }

  /** The mini guides of data/layer/<token>.json; a layer's token is its "id" (the file name when absent). */
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> layers() {
    List<Map<String, Object>> layers = new ArrayList<Map<String, Object>>();
    File[] files = new File(data, "layer").listFiles();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        Object layer = readJson(file);
        if (layer instanceof Map && file.getName().endsWith(".json")) {
          Map<String, Object> l = (Map<String, Object>) layer;
          if (!l.containsKey("id")) {
            l.put("id", file.getName().substring(0, file.getName().length() - 5));
          }
          layers.add(l);
        }
      }
    }
    return layers;
  }

  private Object fetchLayers(Req r) throws HttpError {
    List<String> tokens = Arrays.asList(r.require("tokens").split(","));
    List<Object> answer = new ArrayList<Object>();
    for (Map<String, Object> layer : layers()) {
      if (tokens.contains(String.valueOf(layer.get("id")))) {
        answer.add(layer);
      }
    }
    return answer;
  }

  private Object layersForUser(Req r) throws HttpError {
    User user = user(r, true);
    String location = r.param("location");
    List<Object> answer = new ArrayList<Object>();
    for (Map<String, Object> layer : layers()) {
      if (user.id.equals(String.valueOf(layer.get("user_id")))
          && (location == null || location.equals(String.valueOf(layer.get("location_id"))))) {
        answer.add(layer);
      }
    }
    return answer;
  }

  // ---------------------------------------------------------------- connect

  private static long sinceParam(Req r) {
    return number(r.param("since"));
  }

  private List<Map<String, Object>> messagesOf(String userId) {
    List<Map<String, Object>> list = messages.get(userId);
    if (list == null) {
      list = new ArrayList<Map<String, Object>>();
      messages.put(userId, list);
    }
    return list;
  }

  private Map<String, Object> conversation(User user, long since) {
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("id", "conversation-" + user.id);
    List<Object> participants = new ArrayList<Object>();
    Map<String, Object> me = new LinkedHashMap<String, Object>();
    me.put("user_id", user.id);
    me.put("role", "user");
    me.put("name", user.name != null ? user.name : "");
    me.put("picture_url", user.pictureUrl);
    participants.add(me);
    List<Object> list = new ArrayList<Object>();
    List<String> hosts = new ArrayList<String>();
    for (Map<String, Object> m : messagesOf(user.id)) {
      String from = (String) m.get("participant_user_id");
      if (!from.equals(user.id) && !hosts.contains(from)) {
        hosts.add(from);
        Map<String, Object> host = new LinkedHashMap<String, Object>();
        host.put("user_id", from);
        host.put("role", m.get("role"));
        host.put("name", m.get("name"));
        participants.add(host);
      }
      if (number(m.get("timestamp")) >= since) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
        copy.remove("role");
        copy.remove("name");
        list.add(copy);
      }
    }
    answer.put("participants", participants);
    answer.put("messages", list);
    return answer;
  }

  private Object postMessage(Req r) throws HttpError {
    User user = user(r, true);
    addMessage(user.id, user.id, "user", user.name, "text", r.require("contents"));
    return conversation(user, sinceParam(r));
  }

  /** A host's answer to a user: user_id, contents, optional type, host_id, host_name, role. */
  private Object hostMessage(Req r) throws HttpError {
    User user = usersById.get(r.require("user_id"));
    if (user == null) {
      throw new HttpError(404, "unknown_user");
    }
    String hostId = r.param("host_id") != null ? r.param("host_id") : "host";
    addMessage(user.id, hostId, r.param("role") != null ? r.param("role") : "valvovio",
        r.param("host_name") != null ? r.param("host_name") : "Host",
        r.param("type") != null ? r.param("type") : "text", r.require("contents"));
    return conversation(user, 0);
  }

  private void addMessage(String userId, String from, String role, String name, String type,
      String contents) {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    m.put("id", newId(8));
    m.put("type", type);
    m.put("contents", contents);
    m.put("timestamp", now());
    m.put("participant_user_id", from);
    m.put("role", role);
    m.put("name", name);
    messagesOf(userId).add(m);
  }

  // ---------------------------------------------------------------- hotels and tours

  private static SimpleDateFormat dayFormat() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    f.setLenient(false);
    return f;
  }

  private static Calendar date(String s) throws HttpError {
    try {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
      c.setTime(dayFormat().parse(s));
      return c;
    } catch (ParseException e) {
      throw new HttpError(400, "bad_date");
    }
  }

  private static String day(Calendar c) {
    return dayFormat().format(c.getTime());
  }

  /**
   * data/hotels.json: {"<booking code>": {"currency_code", "ranking", "last_minute_discount"
   * (percent, for stays starting within 3 days), "rooms": [{"type", "capacity", "count", "price"
   * (per night)}], "booked": [{"type", "in", "out", "count"}]}}. A hotel is offered when each
   * requested room (persons "2,3") gets a room type with space on every night of the stay.
   */
  @SuppressWarnings("unchecked")
  private List<Object> hotelCheck(String ids, Calendar in, Calendar out, String persons)
      throws HttpError {
    Object all = readJson(new File(data, "hotels.json"));
    Map<String, Object> hotels = all instanceof Map ? (Map<String, Object>) all
        : new HashMap<String, Object>();
    List<Integer> party = new ArrayList<Integer>();
    for (String p : persons.split(",")) {
      party.add(Math.max(1, (int) number(p.trim())));
    }
    Collections.sort(party, Collections.reverseOrder());
    List<String> nights = new ArrayList<String>();
    for (Calendar c = (Calendar) in.clone(); c.before(out); c.add(Calendar.DAY_OF_YEAR, 1)) {
      nights.add(day(c));
    }
    if (nights.isEmpty()) {
      throw new HttpError(400, "out_not_after_in");
    }
    Calendar soon = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    soon.add(Calendar.DAY_OF_YEAR, 3);
    boolean lastMinute = !in.after(soon);
    List<Object> answer = new ArrayList<Object>();
    for (String id : ids.split(",")) {
      if (!(hotels.get(id) instanceof Map)) {
        continue;
      }
      Map<String, Object> hotel = (Map<String, Object>) hotels.get(id);
      List<Map<String, Object>> rooms = hotel.get("rooms") instanceof List
          ? (List<Map<String, Object>>) hotel.get("rooms") : new ArrayList<Map<String, Object>>();
      // Free rooms of each type over the whole stay.
      int[] free = new int[rooms.size()];
      for (int i = 0; i < rooms.size(); i++) {
        int min = Integer.MAX_VALUE;
        for (String night : nights) {
          int left = (int) number(rooms.get(i).get("count"));
          if (hotel.get("booked") instanceof List) {
            for (Map<String, Object> b : (List<Map<String, Object>>) hotel.get("booked")) {
              if (String.valueOf(b.get("type")).equals(String.valueOf(rooms.get(i).get("type")))
                  && night.compareTo(String.valueOf(b.get("in"))) >= 0
                  && night.compareTo(String.valueOf(b.get("out"))) < 0) {
                left -= (int) number(b.get("count"));
              }
            }
          }
          min = Math.min(min, left);
        }
        free[i] = Math.max(0, min);
      }
      double cheapest = assign(rooms, free.clone(), party, true);
      double dearest = assign(rooms, free.clone(), party, false);
      if (cheapest < 0) {
        continue;
      }
      double discount = lastMinute ? number(hotel.get("last_minute_discount")) : 0;
      double factor = 1 - discount / 100;
      int availableRooms = 0;
      for (int i = 0; i < rooms.size(); i++) {
        if (number(rooms.get(i).get("capacity")) >= party.get(party.size() - 1)) {
          availableRooms += free[i];
        }
      }
      Map<String, Object> a = new LinkedHashMap<String, Object>();
      a.put("hotel_id", id);
      a.put("ranking", number(hotel.get("ranking")));
      a.put("is_smart_deal", 0);
      a.put("is_last_minute_deal", discount > 0 ? 1 : 0);
      a.put("last_minute_deal_percentage", discount);
      a.put("available_rooms", availableRooms);
      a.put("min_price", round(cheapest * factor));
      a.put("min_total_price", round(cheapest * factor * nights.size()));
      a.put("max_price", round(dearest * factor));
      a.put("max_total_price", round(dearest * factor * nights.size()));
      a.put("currency_code", hotel.get("currency_code") != null ? hotel.get("currency_code") : "EUR");
      answer.add(a);
    }
    // A smart deal costs a fifth less than the average of the hotels offered (three or more).
    if (answer.size() >= 3) {
      double sum = 0;
      for (Object a : answer) {
        sum += (Double) ((Map<String, Object>) a).get("min_price");
      }
      for (Object a : answer) {
        Map<String, Object> m = (Map<String, Object>) a;
        m.put("is_smart_deal", (Double) m.get("min_price") < 0.8 * sum / answer.size() ? 1 : 0);
      }
    }
    return answer;
  }

  /** Price per night of placing each party (largest first) in the cheapest or dearest fitting free room; -1 when they don't fit. */
  private static double assign(List<Map<String, Object>> rooms, int[] free, List<Integer> party,
      boolean cheapest) {
    double total = 0;
    for (int persons : party) {
      int pick = -1;
      for (int i = 0; i < rooms.size(); i++) {
        if (free[i] > 0 && number(rooms.get(i).get("capacity")) >= persons && (pick < 0
            || (cheapest ? price(rooms.get(i)) < price(rooms.get(pick))
                : price(rooms.get(i)) > price(rooms.get(pick))))) {
          pick = i;
        }
      }
      if (pick < 0) {
        return -1;
      }
      free[pick]--;
      total += price(rooms.get(pick));
    }
    return total;
  }

  private static double price(Map<String, Object> room) {
    Object p = room.get("price");
    return p instanceof Number ? ((Number) p).doubleValue() : 0;
  }

  private static double round(double d) {
    return Math.round(d * 100) / 100.0;
  }

  /** Default prices: tonight, one room for two. */
  private Object hotelPrefetch(Req r) throws HttpError {
    user(r, false);
    Calendar in = date(day(Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)));
    Calendar out = (Calendar) in.clone();
    out.add(Calendar.DAY_OF_YEAR, 1);
    Map<String, Object> query = new LinkedHashMap<String, Object>();
    query.put("arrival_date", day(in));
    query.put("departure_date", day(out));
    query.put("available_rooms", 1);
    query.put("persons", 2);
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("query", query);
    answer.put("hotels", hotelCheck(r.require("ids"), in, out, "2"));
    return answer;
  }

  /**
   * data/tours.json: {"<provider>:<vendor location>": [{"code", "capacity" (per day), "weekdays"
   * ([1..7], 1 = Monday; all when absent), "from", "to" (yyyy-MM-dd), "booked": {"<day>": n}}]}.
   * Answers {"tours": {"<code>": [days with places left in start_date..end_date (exclusive)]}}.
   */
  @SuppressWarnings("unchecked")
  private Object tourAvailability(Req r) throws HttpError {
    Calendar start = date(r.require("start_date"));
    Calendar end = date(r.param("end_date") != null ? r.param("end_date") : r.require("start_date"));
    if (!end.after(start)) {
      end = (Calendar) start.clone();
      end.add(Calendar.DAY_OF_YEAR, 1);
    }
    Object all = readJson(new File(data, "tours.json"));
    Map<String, Object> byLocation = all instanceof Map ? (Map<String, Object>) all
        : new HashMap<String, Object>();
    Map<String, Object> available = new LinkedHashMap<String, Object>();
    for (String job : r.require("jobs").split(",")) {
      int last = job.lastIndexOf(':');
      String key = last > 0 ? job.substring(0, last) : job;
      if (!(byLocation.get(key) instanceof List)) {
        continue;
      }
      for (Map<String, Object> tour : (List<Map<String, Object>>) byLocation.get(key)) {
        List<Object> days = new ArrayList<Object>();
        for (Calendar c = (Calendar) start.clone(); c.before(end); c.add(Calendar.DAY_OF_YEAR, 1)) {
          String d = day(c);
          int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
          boolean runs = !(tour.get("weekdays") instanceof List)
              || ((List<Object>) tour.get("weekdays")).contains((long) weekday);
          boolean inSeason = (tour.get("from") == null || d.compareTo((String) tour.get("from")) >= 0)
              && (tour.get("to") == null || d.compareTo((String) tour.get("to")) <= 0);
          long booked = tour.get("booked") instanceof Map
              ? number(((Map<String, Object>) tour.get("booked")).get(d)) : 0;
          if (runs && inSeason && booked < number(tour.get("capacity"))) {
            days.add(d);
          }
        }
        if (!days.isEmpty()) {
          available.put(String.valueOf(tour.get("code")), days);
        }
      }
    }
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("tours", available);
    return answer;
  }

  // ---------------------------------------------------------------- directions

  /** A route through the given points in straight lines, timed at the profile's speed. */
  private Object directions(Req r) throws HttpError {
    String[] parts = r.path.split("/");
    if (parts.length < 6) {
      throw new HttpError(404, "not_found");
    }
    String profile = parts[4];
    String coordinates = decode(parts[5]).replaceAll("\\.json$", "");
    double speed = profile.startsWith("driving") ? 13.9 : profile.equals("cycling") ? 4.2 : 1.4;
    List<double[]> points = new ArrayList<double[]>();
    for (String pair : coordinates.split(";")) {
      String[] lngLat = pair.split(",");
      if (lngLat.length != 2) {
        throw new HttpError(422, "InvalidInput");
      }
      points.add(new double[] {Double.parseDouble(lngLat[0]), Double.parseDouble(lngLat[1])});
    }
    if (points.size() < 2) {
      throw new HttpError(422, "InvalidInput");
    }
    List<Object> legs = new ArrayList<Object>();
    List<Object> waypoints = new ArrayList<Object>();
    double distance = 0;
    for (int i = 0; i < points.size(); i++) {
      Map<String, Object> waypoint = new LinkedHashMap<String, Object>();
      waypoint.put("name", "");
      waypoint.put("location", Arrays.<Object>asList(points.get(i)[0], points.get(i)[1]));
      waypoints.add(waypoint);
      if (i > 0) {
        double d = metres(points.get(i - 1), points.get(i));
        distance += d;
        Map<String, Object> leg = new LinkedHashMap<String, Object>();
        leg.put("distance", round(d));
        leg.put("duration", round(d / speed));
        leg.put("summary", "");
        leg.put("steps", new ArrayList<Object>());
        legs.add(leg);
      }
    }
    Map<String, Object> route = new LinkedHashMap<String, Object>();
    route.put("geometry", polyline(points, "polyline6".equals(r.param("geometries")) ? 6 : 5));
    route.put("distance", round(distance));
    route.put("duration", round(distance / speed));
    route.put("weight", round(distance / speed));
    route.put("weight_name", "duration");
    route.put("legs", legs);
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("code", "Ok");
    answer.put("routes", Collections.singletonList(route));
    answer.put("waypoints", waypoints);
    return answer;
  }

  private static double metres(double[] a, double[] b) {
    double lat1 = Math.toRadians(a[1]), lat2 = Math.toRadians(b[1]);
    double dLat = lat2 - lat1, dLng = Math.toRadians(b[0] - a[0]);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
    return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  /** Google's encoded polyline of [lng, lat] points (lat first in the encoding). */
  private static String polyline(List<double[]> points, int precision) {
    double factor = Math.pow(10, precision);
    StringBuilder sb = new StringBuilder();
    long lastLat = 0, lastLng = 0;
    for (double[] p : points) {
      long lat = Math.round(p[1] * factor), lng = Math.round(p[0] * factor);
      for (long delta : new long[] {lat - lastLat, lng - lastLng}) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
          sb.append((char) ((0x20 | (v & 0x1f)) + 63));
          v >>= 5;
        }
        sb.append((char) (v + 63));
      }
      lastLat = lat;
      lastLng = lng;
    }
    return sb.toString();
  }

  // ---------------------------------------------------------------- photos and files

  private Object uploadPhoto(Req r) throws HttpError {
    User user = user(r, true);
    if (r.body.length == 0) {
      throw new HttpError(400, "empty_body");
    }
    String guid = newId(12);
    photos.put(guid, r.body);
    String host = r.ex.getRequestHeaders().getFirst("Host");
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("guid", guid);
    answer.put("url", "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/photo/" + guid + ".jpg");
    answer.put("user_id", user.id);
    return answer;
  }

  /** The file at data/<path>, whole or the asked byte range. */
  private void serveFile(HttpExchange ex, String rawPath) throws IOException {
    File file = data;
    for (String segment : rawPath.split("/")) {
      String s = decode(segment);
      if (s.length() == 0) {
        continue;
      }
      if (s.equals("..") || s.equals(".") || s.contains("/") || s.contains("\\")) {
        send(ex, 404, "text/plain", "not found".getBytes(UTF8));
        return;
      }
      file = new File(file, s);
    }
    if (!file.isFile()) {
      send(ex, 404, "text/plain", "not found".getBytes(UTF8));
      return;
    }
    long length = file.length();
    long from = 0, to = length - 1;
    int status = 200;
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && range.matches("bytes=\\d*-\\d*")) {
      String[] ends = range.substring(6).split("-", -1);
      if (ends[0].length() == 0) {
        from = Math.max(0, length - Long.parseLong(ends[1]));
      } else {
        from = Long.parseLong(ends[0]);
        if (ends[1].length() > 0) {
          to = Math.min(to, Long.parseLong(ends[1]));
        }
      }
      if (from >= length || from > to) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
        send(ex, 416, "text/plain", new byte[0]);
        return;
      }
      status = 206;
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
    }
    String n = file.getName();
    String type = n.endsWith(".json") || n.endsWith(".article") ? "application/json; charset=utf-8"
        : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
        : n.endsWith(".zip") ? "application/zip" : n.endsWith(".html") ? "text/html; charset=utf-8"
        : "application/octet-stream";
    ex.getResponseHeaders().set("Content-Type", type);
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    long count = to - from + 1;
    boolean head = ex.getRequestMethod().equals("HEAD");
    if (head) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
    }
    ex.sendResponseHeaders(status, head ? -1 : count == 0 ? -1 : count);
    if (head || count == 0) {
      return;
    }
    RandomAccessFile in = new RandomAccessFile(file, "r");
    OutputStream out = ex.getResponseBody();
    try {
      in.seek(from);
      byte[] buf = new byte[64 * 1024];
      while (count > 0) {
        int read = in.read(buf, 0, (int) Math.min(buf.length, count));
        if (read < 0) {
          break;
        }
        out.write(buf, 0, read);
        count -= read;
      }
    } finally {
      in.close();
      out.close();
    }
  }

  private Object readJson(File file) {
    if (!file.isFile()) {
      return null;
    }
    try {
      InputStream in = new FileInputStream(file);
      try {
        return Json.parse(new String(readAll(in), UTF8));
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    } catch (Exception e) {
      return s;
    }
  }

  private static void parseForm(String s, Map<String, String> into) {
    if (s == null || s.length() == 0) {
      return;
    }
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      into.put(decode(key.replace("+", " ")), decode(value.replace("+", " ")));
    }
  }

  // ---------------------------------------------------------------- JSON

  /** A small JSON reader and writer: objects are Maps, arrays Lists, numbers Long or Double. */
  static final class Json {
    private final String s;
    private int i;

    private Json(String s) {
      this.s = s;
    }

    static Object parse(String text) {
      Json p = new Json(text);
      Object value = p.value();
      p.space();
      if (p.i != text.length()) {
        throw new IllegalArgumentException("Trailing text at " + p.i);
      }
      return value;
    }

    private void space() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
    }

    private Object value() {
      space();
      if (i >= s.length()) {
        throw new IllegalArgumentException("Unexpected end");
      }
      char c = s.charAt(i);
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        i++;
        space();
        if (s.charAt(i) == '}') {
          i++;
          return map;
        }
        while (true) {
          space();
          String key = string();
          space();
          expect(':');
          map.put(key, value());
          space();
          if (s.charAt(i++) == '}') {
            return map;
          }
        }
      } else if (c == '[') {
        List<Object> list = new ArrayList<Object>();
        i++;
        space();
        if (s.charAt(i) == ']') {
          i++;
          return list;
        }
        while (true) {
          list.add(value());
          space();
          if (s.charAt(i++) == ']') {
            return list;
          }
        }
      } else if (c == '"') {
        return string();
      } else if (s.startsWith("true", i)) {
        i += 4;
        return Boolean.TRUE;
      } else if (s.startsWith("false", i)) {
        i += 5;
        return Boolean.FALSE;
      } else if (s.startsWith("null", i)) {
        i += 4;
        return null;
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
        i++;
      }
      String number = s.substring(start, i);
      if (number.length() == 0) {
        throw new IllegalArgumentException("Unexpected " + c + " at " + start);
      }
      if (number.matches("-?\\d{1,18}")) {
        return Long.valueOf(number);
      }
      return Double.valueOf(number);
    }

    private void expect(char c) {
      if (s.charAt(i++) != c) {
        throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
      }
    }

    private String string() {
      expect('"');
      StringBuilder sb = new StringBuilder();
      while (true) {
        char c = s.charAt(i++);
        if (c == '"') {
          return sb.toString();
        } else if (c == '\\') {
          char e = s.charAt(i++);
          switch (e) {
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
            default: sb.append(e);
          }
        } else {
          sb.append(c);
        }
      }
    }

    static String write(Object o) {
      StringBuilder sb = new StringBuilder();
      write(o, sb);
      return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object o, StringBuilder sb) {
      if (o == null) {
        sb.append("null");
      } else if (o instanceof Map) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet()) {
          if (!first) {
            sb.append(',');
          }
          first = false;
          writeString(String.valueOf(e.getKey()), sb);
          sb.append(':');
          write(e.getValue(), sb);
        }
        sb.append('}');
      } else if (o instanceof List) {
        sb.append('[');
        boolean first = true;
        for (Object item : (List<Object>) o) {
          if (!first) {
            sb.append(',');
          }
          first = false;
          write(item, sb);
        }
        sb.append(']');
      } else if (o instanceof Double || o instanceof Float) {
        double d = ((Number) o).doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
          sb.append("null");
        } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
          sb.append((long) d).append(".0");
        } else {
          sb.append(d);
        }
      } else if (o instanceof Number || o instanceof Boolean) {
        sb.append(o);
      } else {
        writeString(o.toString(), sb);
      }
    }

    private static void writeString(String v, StringBuilder sb) {
      sb.append('"');
      for (int k = 0; k < v.length(); k++) {
        char c = v.charAt(k);
        if (c == '"' || c == '\\') {
          sb.append('\\').append(c);
        } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
          sb.append(String.format("\\u%04x", (int) c));
        } else {
          sb.append(c);
        }
      }
      sb.append('"');
    }
  }
}
