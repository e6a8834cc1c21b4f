/*
 * An HTTP server on a free local port serving the playlists, items and a subtitle file. The tests
 * set its hooks: per-path failure counts and a delay for items. It records hits and request
 * headers. Each exchange runs on a cached thread pool, so its maps and list are concurrent.
 */
package dwl;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.*;

/** Serves /v/index.m3u8, listing ITEMS items /v/segN.ts, and /master.m3u8 leading to it. */
public class Server {
  public static final int ITEMS = 4;
  public final Map<String, Integer> fails = new ConcurrentHashMap<>(), hits = new ConcurrentHashMap<>();
  public final List<String> headers = new CopyOnWriteArrayList<>();
  public volatile int delay;
  private final HttpServer http;

  public Server() {
    try {
      // Port 0 lets the system pick a free port; url reads it back.
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      hits.merge(path, 1, Integer::sum);
      // A header the client did not send is recorded as null.
      headers.add(ex.getRequestHeaders().getFirst("User-Agent") + "|" + ex.getRequestHeaders().getFirst("Cookie"));
      byte[] body = path.equals("/master.m3u8") ? "#EXT-X-STREAM-INF:BANDWIDTH=1\nv/index.m3u8\n".getBytes()
          : path.equals("/v/index.m3u8") ? IntStream.range(0, ITEMS).mapToObj(i -> "#EXTINF:2.5,\nseg" + i + ".ts\n")
              .collect(Collectors.joining("", "#EXTM3U\n", "")).getBytes() : path.equals("/v/sub.vtt") ? "WEBVTT\n".getBytes()
          : path.matches("/v/seg\\d+\\.ts") ? item(Integer.parseInt(path.replaceAll("\\D", ""))) : null;
      // Each request decrements the path's count. put(path, 2) makes the first two requests fail
      // (counts 1 and 0) and the third pass (-1). Paths with no entry start at -1 and always pass,
      // and unknown paths get 500.
      if (fails.merge(path, -1, Integer::sum) >= 0 || body == null) {
        ex.sendResponseHeaders(500, -1);
        return;
      }
      // The delay is in milliseconds and applies only to .ts paths.
      LockSupport.parkNanos(path.endsWith(".ts") ? delay * 1000000L : 0);
      // Set by hand so a HEAD reply, sent with no body length, still states the size.
      ex.getResponseHeaders().set("Content-Length", "" + body.length);
      ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    http.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + http.getAddress().getPort() + path;
  }

  public static byte[] item(int i) {
    // Item i is "item i " repeated 100 × (i + 1) times: 700 bytes for item 0, 1400 for item 1.
    return ("item " + i + " ").repeat(100 * (i + 1)).getBytes();
  }

  /**
   * Items from the inclusive index to the exclusive one, in order, as a loaded file should hold
   * them.
   */
  public static byte[] joined(int from, int to) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = from; i < to; i++)
      out.writeBytes(item(i));
    return out.toByteArray();
  }
}
