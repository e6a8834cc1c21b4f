/*
 * Exercises the dwl Manager directly against a local Server and a temporary download folder. It
 * covers plain and master playlists, stopping and resuming through saved settings, retries,
 * per-loader and default headers, ranges, size estimates, subtitles, cleaning, and the list and
 * settings calls. Each test starts from a Manager holding one loader for /v/index.m3u8 unless it
 * builds its own.
 */
package dwl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The engine through the Java proxies, loading from a local server. */
public class EngineTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  private final Server server = new Server();
  private Manager m;

  @Before
  public void open() {
    m = manager("");
  }

  /**
   * Opens from saved data and adds the default loader only when the data holds none, so a resumed
   * Manager keeps its saved loader instead of gaining a second.
   */
  private Manager manager(String data) {
    Manager m = Dwl.openManager(data);
    m.setSettingsDownloadPath(dir.getRoot().getPath());
    if (m.len() == 0)
      m.add(server.url("/v/index.m3u8"), "", "", "");
    return m;
  }

  private static LoaderInfo finish(Manager m) {
    m.load(0);
    // Loops while waitLoader returns true, each time passing the completed count last read.
    while (m.waitLoader(0, m.getLoaderInfo(0).getCompleted())) {}
    return m.getLoaderInfo(0);
  }

  private static byte[] file(Manager m) throws Exception {
    return Files.readAllBytes(new File(m.getLoaderFileName(0)).toPath());
  }

  @Test
  public void loadsMasterPlaylistIntoOneFile() throws Exception {
    m.setLoaderUrl(server.url("/master.m3u8"), "index", "", "");
    LoaderInfo info = finish(m);
    assertArrayEquals(Server.joined(0, Server.ITEMS), file(m));
    int size = file(m).length;
    // Four items of 2.5 s each give the 10.0 s duration; loaded bytes and size both equal the
    // file's length.
    assertEquals("2 4 4 4 10.0 10.0 " + size + " " + size, info.getStatus() + " " + info.getCompleted() + " " + info.getLoadingCount()
        + " " + info.getAll() + " " + info.getDuration() + " " + info.getLoadedDuration() + " " + info.getLoadedBytes() + " " + info.getSize());
    // The loader, renamed index, leaves only its .ts file, not one without an extension.
    assertFalse(new File(dir.getRoot(), "index").exists());
  }

  @Test
  public void stopThenResumeInNewManager() throws Exception {
    server.delay = 200;
    // One thread and a 200 ms delay per item keep the first load from finishing before stop.
    m.setSettingsThreads(1);
    m.load(0);
    assertTrue(m.waitLoader(0, 0));
    m.stop(0);
    assertEquals(0, m.getLoaderInfo(0).getStatus());
    assertTrue(m.getLoaderInfo(0).getCompleted() < Server.ITEMS);
    Manager resumed = manager(m.saveSettings());
    assertEquals(2, finish(resumed).getStatus());
    assertArrayEquals(Server.joined(0, Server.ITEMS), file(resumed));
    // seg0.ts was fetched once in all, so the resumed Manager did not fetch again an item the
    // first had finished.
    assertEquals(1, (int) server.hits.get("/v/seg0.ts"));
  }

  @Test
  public void failuresAreRetriedThenGiveError() {
    m.setSettingsErrorRepeat(2);
    server.fails.put("/v/seg1.ts", 2);
    // With ErrorRepeat 2, two failures of seg1.ts are still absorbed and the load completes.
    assertEquals(2, finish(m).getStatus());
    m.clean(0);
    // Three failures exceed it: status 3, with an error naming the item and the 500 code.
    server.fails.put("/v/seg1.ts", 3);
    String error = finish(m).getError();
    assertEquals(3, m.getLoaderInfo(0).getStatus());
    assertTrue(error, error.contains("seg1.ts") && error.contains("500"));
    // A range from ITEMS to 0, and a playlist the server answers with 500, also end in status 3.
    m.setLoaderRange(0, Server.ITEMS, 0);
    assertEquals(3, finish(m).getStatus());
    m.setLoaderUrl(server.url("/missing.m3u8"), "index", "", "");
    assertEquals(3, finish(m).getStatus());
  }

  @Test
  public void everyRequestSendsLoaderHeadersElseSettings() {
    m.setLoaderCookies(0, "c=1");
    m.setLoaderUserAgent(0, "ua1");
    m.setSettingsCookies("c=s");
    m.setSettingsUseragent("uas");
    m.setSubtitles(0, server.url("/v/sub.vtt"));
    m.setSettingsLoadItemsSize(true);
    finish(m);
    m.loadSubtitles(0);
    // Ten requests for four items, every one carrying the loader's own user agent and cookie.
    assertEquals(2 * Server.ITEMS + 2, server.headers.size());
    assertTrue(server.headers.stream().allMatch("ua1|c=1"::equals));
    server.headers.clear();
    m.clean(0);
    m.setLoaderCookies(0, "");
    m.setLoaderUserAgent(0, "");
    finish(m);
    // Empty loader values fall back to the settings' user agent and cookie.
    assertTrue(server.headers.stream().allMatch("uas|c=s"::equals));
  }

  @Test
  public void rangeLoadsItsItemsOnly() throws Exception {
    m.setLoaderRange(0, 1, 3);
    LoaderInfo info = finish(m);
    // Range 1 to 3 loads items 1 and 2: two of four items, 2 × 2.5 = 5.0 s.
    assertEquals("1 3 2 4 5.0", m.getLoaderRangeFrom(0) + " " + m.getLoaderRangeTo(0) + " " + info.getLoadingCount() + " "
        + info.getAll() + " " + info.getDuration());
    assertArrayEquals(Server.joined(1, 3), file(m));
  }

  @Test
  public void sizesFromHeadOrLoadedItems() {
    server.delay = 300;
    m.setSettingsThreads(1);
    m.setSettingsLoadItemsSize(true);
    m.load(0);
    m.waitLoader(0, 0);
    // LoadItemsSize gives the exact total, 700 + 1400 + 2100 + 2800 = 7000 bytes, after the first
    // item.
    assertEquals(Server.joined(0, Server.ITEMS).length, m.getLoaderInfo(0).getSize());
    m.clean(0);
    m.setSettingsLoadItemsSize(false);
    m.setSettingsDynamicSize(true);
    m.load(0);
    m.waitLoader(0, 0);
    // DynamicSize instead estimates from the first item: 700 × 4 = 2800 bytes.
    assertEquals(Server.item(0).length * Server.ITEMS, m.getLoaderInfo(0).getSize());
    m.stop(0);
  }

  @Test
  public void subtitlesLoadBesideTheFile() throws Exception {
    m.setSubtitles(0, server.url("/v/sub.vtt?t=1"));
    // Before loading, the subtitles file is an empty string.
    assertEquals(server.url("/v/sub.vtt?t=1") + " ", m.getSubtitlesUrl(0) + " " + m.getSubtitlesFile(0));
    m.loadSubtitles(0);
    // The file takes the loader name with .vtt and sits in the download folder; the query is
    // dropped.
    assertEquals(new File(dir.getRoot(), "index.vtt").getPath(), m.getSubtitlesFile(0));
    assertEquals("WEBVTT\n", Files.readString(new File(m.getSubtitlesFile(0)).toPath()));
  }

  @Test
  public void cleanRemovesFilesAndProgress() {
    finish(m);
    server.delay = 200;
    m.setSettingsThreads(1);
    m.add(server.url("/master.m3u8"), "", "", "");
    m.load(1);
    m.waitLoader(1, 0);
    m.clean(0);
    m.clean(1);
    // Cleaning removes both files, a finished one and a partly loaded one, leaving the folder
    // empty, and resets the counters.
    assertEquals(0, dir.getRoot().list().length);
    assertEquals("0 0 0", m.getLoaderInfo(1).getStatus() + " " + m.getLoaderInfo(1).getCompleted() + " " + m.getLoaderInfo(0).getLoadedBytes());
  }

  @Test
  public void proxiesReadAndWriteGoFields() {
    LoaderInfo i = new LoaderInfo();
    i.setUrl("u"); i.setName("n"); i.setThreads(1); i.setSpeed(2); i.setLoadedBytes(3); i.setLoadedDuration(4.5); i.setDuration(5.5);
    i.setCompleted(6); i.setLoadingCount(7); i.setAll(8); i.setSize(9); i.setStatus(3); i.setError("e");
    assertEquals("LoaderInfo{Url:u,Name:n,Threads:1,Speed:2,LoadedBytes:3,LoadedDuration:4.5,Duration:5.5,"
        + "Completed:6,LoadingCount:7,All:8,Size:9,Status:3,Error:e,}", i.toString());
  }

  @Test
  public void loaderList() {
    Manager m = new Manager();
    m.setSettingsDownloadPath("/d");
    m.add("http://h/a/first.m3u8?k=1", "", "", "");
    m.add("http://h/b/second.m3u8", "named", "", "");
    assertEquals(2, m.len());
    // An unnamed loader takes the URL's last path part without extension or query.
    assertEquals("first", m.getLoaderInfo(0).getName());
    // Indices outside the list give null rather than throwing.
    assertNull(m.getLoaderInfo(2));
    assertNull(m.getLoaderInfo(-1));
    assertEquals("/d/named.ts", m.getLoaderFileName(1));
    m.setLoaderUrl("http://h/new.m3u8", "named", "ua", "c");
    // setLoaderUrl finds the loader by name; no loader is named nobody, so nothing changes.
    m.setLoaderUrl("http://h/other.m3u8", "nobody", "", "");
    assertEquals("http://h/new.m3u8 ua c", m.getLoaderInfo(1).getUrl() + " " + m.getLoaderUserAgent(1) + " " + m.getLoaderCookies(1));
    assertEquals("http://h/a/first.m3u8?k=1", m.getLoaderInfo(0).getUrl());
    // An out-of-range index is ignored.
    m.rem(5);
    m.rem(0);
    assertEquals(1, m.len());
    assertEquals("named", m.getLoaderInfo(0).getName());
  }

  @Test
  public void settingsAreLiveAndSaved() {
    Manager m = new Manager();
    Settings live = m.getSettings();
    assertTrue(live.getThreads() > 0 && live.getErrorRepeat() > 0);
    m.setSettingsThreads(3); m.setSettingsErrorRepeat(1); m.setSettingsDownloadPath("/d"); m.setSettingsDynamicSize(true);
    m.setSettingsLoadItemsSize(true); m.setSettingsUseragent("ua"); m.setSettingsCookies("c");
    // getSettings returns the live object, so this change shows in the Manager.
    live.setThreads(6);
    assertEquals("Settings{Threads:6,ErrorRepeat:1,DownloadPath:/d,DynamicSize:true,LoadItemsSize:true,Useragent:ua,Cookies:c,}",
        m.getSettings().toString());
    // add takes cookies before user agent, while setLoaderUrl takes user agent before cookies, as
    // the assertions show.
    m.add("http://h/v.m3u8", "v", "c1", "ua1");
    m.setLoaderRange(0, 2, 5);
    m.setSubtitles(0, "s");
    Manager opened = Dwl.openManager(m.saveSettings());
    assertEquals(m.getSettings(), opened.getSettings());
    assertEquals(m.getLoaderInfo(0), opened.getLoaderInfo(0));
    assertEquals(m.getLoaderInfo(0).hashCode(), opened.getLoaderInfo(0).hashCode());
    assertEquals("c1 ua1 2 5 s", opened.getLoaderCookies(0) + " " + opened.getLoaderUserAgent(0) + " "
        + opened.getLoaderRangeFrom(0) + " " + opened.getLoaderRangeTo(0) + " " + opened.getSubtitlesUrl(0));
    // Unreadable data opens a Manager with default settings and no loaders.
    Manager unreadable = Dwl.openManager("{not json");
    assertEquals(new Manager().getSettings(), unreadable.getSettings());
    assertEquals(0, unreadable.len());
  }

  @Test
  public void numbersOfUrl() {
    // The URL's digits are joined in order: 2 and 10 give 210, and no digits give 0.
    assertEquals(210, Dwl.getNumbersStr("http://h/v2/seg10.ts"));
    assertEquals(0, Dwl.getNumbersStr("http://h/v/seg.ts"));
  }
}
