/*
 * Checks the app ad button download job against a local HTTP server that answers from the static
 * served map, keyed by request path, and records every requested path in requests. The server
 * starts once on a free port and AppLibraryApp.HOMECLOUD_IP is pointed at it, so the library's
 * config URLs under DIR reach it; clear empties both collections before each test. App turns the
 * button feature on for the application Robolectric creates. Tests run the job through
 * ContentJobs.run, then check the parsed buttons, their icons, the requests made and, with
 * assertNextJobIn, when the next job starts.
 */
package com.mobile.bizo.adbutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import bizo.old.face.EyeColorApp;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.content.ContentJobs;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppAdButtonContentTest.App.class)
public class AppAdButtonContentTest {
  public static class App extends EyeColorApp {
    @Override
    protected boolean isAppAdButtonEnabled() {
      return true;
    }
  }

  static final String DIR = "/zmasowany/more_apps/";
  /**
   * A path missing from the map gets 404 with no body.
   */
  static final Map<String, byte[]> served = new HashMap<>();
  /**
   * Synchronized because the server thread adds entries while the test thread reads and clears
   * them.
   */
  static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  static HttpServer server;
  static String host;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, read back below for host.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      requests.add(ex.getRequestURI().getPath());
      byte[] body = served.get(ex.getRequestURI().getPath());
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
      ex.close();
    });
    server.start();
    host = "127.0.0.1:" + server.getAddress().getPort();
    // Set before any test runs, so every config URL the library builds from it points at this
    // server.
    AppLibraryApp.HOMECLOUD_IP = host;
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Before
  public void clear() {
    served.clear();
    requests.clear();
  }

  App app() {
    return (App) RuntimeEnvironment.getApplication();
  }

  static byte[] png(int size, int color) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** The next job's window opens exactly the given hours from now. */
  void assertNextJobIn(long hours) {
    // Idles to one second short of the given hours, when no service may have started, then two
    // seconds more, when one must have; for 8 hours, nothing at 7:59:59 and a start by 8:00:01.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(hours).minusSeconds(1));
    assertNull(shadowOf(app()).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotNull(shadowOf(app()).getNextStartedService());
  }

  @Test
  public void onCreateDownloadsButtonsWithIconsThenWaitsADay() throws Exception {
    String url = "http://" + host;
    // The list names two configs: the first answers 404, and the parsed buttons show that the
    // second, ads.txt, is used.
    served.put(DIR + "tattooAppAdButtonConfigList.txt", (url + "/missing.txt\n" + url + "/ads.txt\n").getBytes());
    // Of five entries only One and Two remain: the one for this app's own package, the video entry
    // and the one whose icon answers 404 are left out, and file order is kept.
    served.put("/ads.txt", ("type#market|link#market://a|package#a.one|icon#" + url + "/1.png|text#One|texten#Hello\n"
        + "type#market|link#market://own|package#bizo.old.face|icon#" + url + "/1.png|text#Own\n"
        + "type#video|link#v|package#a.video|icon#" + url + "/1.png|text#Video\n"
        + "type#market|link#market://lost|package#a.lost|icon#" + url + "/lost.png|text#Lost\n"
        + "type#market|link#market://b|package#a.two|icon#" + url + "/2.png|text#Two").getBytes());
    served.put("/1.png", png(3, Color.RED));
    served.put("/2.png", png(5, Color.BLUE));

    ContentJobs.run(AppAdButtonDownloadingService.class);
    List<AppAdButtonData> buttons = app().getAppAdButtonContentHelper().parseDataFromConfig(app());
    assertEquals(2, buttons.size());
    AppAdButtonData one = buttons.get(0), two = buttons.get(1);
    assertEquals(Arrays.asList("a.one", "a.two", "Hello", "Two", "market://b"),
        Arrays.asList(one.getPackageName(), two.getPackageName(), one.getText(app()), two.getText(app()), two.getLink()));
    Bitmap icon = one.loadIconBitmap(app());
    // Width 3 and red show the downloaded 3 by 3 icon, not a default one.
    assertEquals(3, icon.getWidth());
    assertEquals(Color.RED, icon.getPixel(1, 1));
    assertEquals(Color.BLUE, two.loadIconBitmap(app()).getPixel(4, 4));
    String random = app().getRandomAppAdButtonData().getPackageName();
    assertTrue(random, random.equals("a.one") || random.equals("a.two"));

    // The next start of the app, within 24 h: nothing is downloaded, the job ends and comes again in 8 h
    int count = requests.size();
    app().checkForAppButtonAds();
    ContentJobs.run(AppAdButtonDownloadingService.class);
    // An unchanged request count shows the run within 24 hours downloaded nothing.
    assertEquals(count, requests.size());
    assertNextJobIn(8);
  }

  @Test
  public void jobStartedDuringADownloadEndsAtOnce() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    // A context for DIR takes precedence over "/" for paths under it; its handler blocks up to 10
    // seconds and then answers 404, keeping the first download in progress.
    server.createContext(DIR, ex -> {
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
      ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    // Three seconds of main looper time let the job scheduled at startup start the service, whose
    // intent is used to build it below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Service first = Robolectric.buildService(AppAdButtonDownloadingService.class, shadowOf(app()).getNextStartedService())
        .create().startCommand(0, 1).get();
    assertTrue(app().getAppAdButtonManager().isDownloadInProgress());
    // A second job is started while the first download is blocked; the test expects it to end at
    // once.
    app().checkForAppButtonAds();
    try {
      ContentJobs.run(AppAdButtonDownloadingService.class);
    } finally {
      release.countDown();
      server.removeContext(DIR);
    }
    // Waits for the first service to stop once its blocked request gets its 404.
    ContentJobs.awaitStop(first);
  }

  @Test
  public void failingListFallsBackToDefaultConfig() throws Exception {
    // Only the default file is served; the config list answers 404.
    served.put(DIR + "tattooAppAdButton.txt", ("type#market|link#market://c|package#a.three|text#Three").getBytes());
    ContentJobs.run(AppAdButtonDownloadingService.class);
    assertEquals("a.three", app().getRandomAppAdButtonData().getPackageName());
    // Exactly two requests, the config list and then the default file.
    assertEquals(Arrays.asList(DIR + "tattooAppAdButtonConfigList.txt", DIR + "tattooAppAdButton.txt"), requests);
    // A successful download sets the next job 24 hours ahead, against 8 after a failure.
    assertNextJobIn(24);
  }

  @Test
  public void failedDownloadKeepsDefaultButtonAndRetriesIn8Hours() throws Exception {
    // With nothing served both requests answer 404, yet a button with the built-in text and an
    // icon is still available.
    ContentJobs.run(AppAdButtonDownloadingService.class);
    AppAdButtonData data = app().getRandomAppAdButtonData();
    assertEquals(app().getString(R.string.ad_button_v2art), data.getText(app()));
    Bitmap icon = data.loadIconBitmap(app());
    assertNotNull(icon);
    assertEquals(2, requests.size());
    assertNextJobIn(8);
  }
}
