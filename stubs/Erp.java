// Stand-in for the restaurant ERP's TV API, which can't be had here: JDK only, on 127.0.0.1.
// The playlist is the videos folder as it stands at each request. The ERP's screen
// ("Ajustes → TVs do salão") is POST /erp/pair?code=…, POST /erp/unlink?code=… and GET /erp/tvs.
// Run: java stubs/Erp.java <port> <videos folder> [sound]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Erp {
  private static class Tv {
    String code, state = "waiting", revision = "", error = "";
    long expires;
  }

  private final Map<String, Tv> tvs = new LinkedHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final Path folder;
  private final boolean muted;
  private final long codeMillis;
  private final HttpServer server;

  public Erp(int port, Path folder, boolean muted, long codeMillis) throws IOException {
    this.folder = folder;
    this.muted = muted;
    this.codeMillis = codeMillis;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    Erp erp = new Erp(Integer.parseInt(args[0]), Path.of(args[1]), !(args.length > 2 && args[2].equals("sound")), 15 * 60_000);
    System.out.println("ERP stand-in at http://127.0.0.1:" + erp.port());
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Pairs the waiting TV whose valid code is [code]. */
  public synchronized boolean pair(String code) {
    for (Tv tv : tvs.values()) {
      if (tv.state.equals("waiting") && tv.code.equals(code) && tv.expires > System.currentTimeMillis()) {
        tv.state = "paired";
        return true;
      }
    }
    return false;
  }

  /** Unlinks the TV that paired with [code]. */
  public synchronized boolean unlink(String code) {
    for (Tv tv : tvs.values()) {
      if (tv.state.equals("paired") && tv.code.equals(code)) {
        tv.state = "unlinked";
        return true;
      }
    }
    return false;
  }

  /** Each TV: its code, state, and the revision and error it last reported. */
  public synchronized String tvs() {
    StringBuilder list = new StringBuilder();
    for (Tv tv : tvs.values()) {
      list.append(list.length() == 0 ? "" : ",").append(String.format("{\"code\":\"%s\",\"state\":\"%s\",\"revision\":\"%s\",\"error\":\"%s\"}", tv.code, tv.state, tv.revision, tv.error));
    }
    return "[" + list + "]";
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    String code = Objects.toString(exchange.getRequestURI().getQuery(), "").replaceFirst("^code=", "");
    String token = Objects.toString(exchange.getRequestHeaders().getFirst("Authorization"), "").replaceFirst("^Bearer ", "");
    Tv tv = tvs.get(token);
    // POST registers the token as a waiting TV, then is answered as GET is.
    if (path.equals("/api/tv/device") && method.equals("POST")) {
      tv = new Tv();
      tv.code = String.format("%06d", random.nextInt(1_000_000));
      tv.expires = System.currentTimeMillis() + codeMillis;
      tvs.put(token, tv);
    }
    if (path.equals("/api/tv/device")) {
      if (tv == null || tv.state.equals("unlinked")) {
        send(exchange, 403, "{}");
      } else if (tv.state.equals("waiting") && tv.expires <= System.currentTimeMillis()) {
        send(exchange, 410, "{}");
      } else if (method.equals("PATCH")) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        tv.revision = field(body, "revision");
        tv.error = field(body, "error");
        send(exchange, 200, "{}");
      } else {
        send(exchange, 200, tv.state.equals("waiting") ? "{\"paired\":false,\"code\":\"" + tv.code + "\"}" : playlist());
      }
    } else if (path.startsWith("/api/tv/media/") && (tv == null || !tv.state.equals("paired"))) {
      send(exchange, 403, "{}");
    } else if (path.startsWith("/api/tv/media/")) {
      Path video = videos().stream().filter(file -> id(file).equals(path.substring(14))).findFirst().orElse(null);
      if (video == null) send(exchange, 404, "{}");
      else send(exchange, 200, Files.readAllBytes(video));
    } else if (path.equals("/erp/pair") && method.equals("POST")) {
      send(exchange, pair(code) ? 200 : 404, "{}");
    } else if (path.equals("/erp/unlink") && method.equals("POST")) {
      send(exchange, unlink(code) ? 200 : 404, "{}");
    } else if (path.equals("/erp/tvs")) {
      send(exchange, 200, tvs());
    } else {
      send(exchange, 404, "{}");
    }
  }

  private String playlist() throws IOException {
    StringBuilder list = new StringBuilder();
    for (Path video : videos()) {
      list.append(list.length() == 0 ? "" : ",").append(String.format("{\"id\":\"%s\",\"bytes\":%d,\"sha256\":\"%s\",\"url\":\"/api/tv/media/%1$s\"}", id(video), Files.size(video), sha256(Files.readAllBytes(video))));
    }
    String revision = sha256((list + "|" + muted).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    return String.format("{\"paired\":true,\"revision\":\"%s\",\"muted\":%b,\"videos\":[%s]}", revision, muted, list);
  }

  private List<Path> videos() throws IOException {
    try (Stream<Path> files = Files.list(folder)) {
      return files.filter(Files::isRegularFile).sorted().toList();
    }
  }

  private static String id(Path video) {
    return video.getFileName().toString().replaceFirst("\\.[^.]*$", "");
  }

  /** A string field of a JSON object, kept as it was escaped. */
  private static String field(String json, String name) {
    Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return matcher.find() ? matcher.group(1) : "";
  }

  private static String sha256(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
