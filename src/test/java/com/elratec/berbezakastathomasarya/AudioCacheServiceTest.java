/*
 * Drives AudioCacheService under Robolectric against a local HTTP server whose response body for
 * each path is "audio of " plus that path. Host hands the intents the service starts to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater and runs their workers.
 * The test checks results through local broadcasts collected in events, through the service's own
 * getters and through the files on disk. setUp resets Host before the receiver is registered, so
 * every test starts with no services, no registry and an empty broadcast manager.
 */
package com.elratec.berbezakastathomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefixes of the intent actions, broadcast actions and extra names; a full name is a prefix
     * plus a suffix such as "DOWNLOAD" or "FROM_URI".
     */
    private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    private HttpServer server;
    /**
     * Holds back the second half of each slow response until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private List<Intent> events;

    @Before
    public void setUp() throws Exception
    {
        Host.reset();
        // Port 0 lets the system pick a free port, which uri() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The test compares the cached file with this body, for example "audio of /a.mp3".
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            boolean slow = path.startsWith("/slow");
            // Paths ending in .html get a text/html type, which the refused-content-type test
            // expects to end in an ERROR broadcast.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A slow path announces twice its body length but sends only the first half until the
            // latch opens. For "/slow.mp3" the body is 18 bytes and the header says 36, so the
            // download stays DOWNLOADING meanwhile.
            exchange.sendResponseHeaders(200, slow ? 2 * body.length : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
                if (slow)
                {
                    out.flush();
                    release.await();
                    out.write(body);
                }
            }
            catch (IOException | InterruptedException e)
            {
                // the downloader stopped reading
            }
        });
        server.start();
        // Registered after Host.reset has cleared the broadcast manager, so only this test's
        // events are collected.
        events = Host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "STATUS_CHANGE");
    }

    @After
    public void tearDown()
    {
        // Opens the latch first so that a slow handler still waiting can finish before the server
        // stops without delay.
        release.countDown();
        server.stop(0);
    }

    private String uri(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sets the Wi-Fi network info that NetworkUtils.isWiFiConnected reads through the
     * application's ConnectivityManager.
     */
    private static void setWifi(boolean connected)
    {
        ConnectivityManager manager = Host.app().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /**
     * Returns the FROM_URI extra of each matching event, or its FILENAME extra when there is none,
     * so download events give URIs and save or load events give cache file names.
     */
    private List<String> received(String action)
    {
        List<String> uris = new ArrayList<>();
        for (Intent event : events)
        {
            if (event.getAction().equals(BROADCAST + action))
            {
                uris.add(event.hasExtra(EXTRA + "FROM_URI") ? event.getStringExtra(EXTRA + "FROM_URI")
                        : event.getStringExtra(EXTRA + "FILENAME"));
            }
        }
        return uris;
    }

    /** Downloads the URI through the service and the FileDownloader it starts. */
    private static void download(AudioCacheService service, String uri)
    {
        // downloadFile must accept the URI; Host.run then hands the started intent to
        // FileDownloader and idles until it is done.
        assertTrue(service.downloadFile(uri));
        Host.run(FileDownloader.class);
    }

    @Test
    public void downloadsTracksIntoTheCacheOnlyOnWifi() throws Exception
    {
        setWifi(true);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String a = uri("/a.mp3");
        String b = uri("/b.mp3");
        // A starts through a DOWNLOAD intent and b through a direct call. The foreground
        // notification is checked while both wait, and two Host.run calls give FileDownloader one
        // intent each.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", a)).startCommand(0, 1);
        assertTrue(service.downloadFile(b));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.run(FileDownloader.class);
        Host.run(FileDownloader.class);

        assertEquals(Arrays.asList(a, b), received("DOWNLOADING"));
        assertEquals(Arrays.asList(a, b), received("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        for (String uri : Arrays.asList(a, b))
        {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            File file = new File(service.getFilePath(uri));
            assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
            assertEquals("audio of " + android.net.Uri.parse(uri).getPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }

        // A track already downloaded gives ALREADY_IN_CACHE without starting FileDownloader, so
        // idling the loopers is enough.
        assertTrue(service.downloadFile(a));
        Host.idle();
        assertEquals(Arrays.asList(a), received("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        setWifi(false);
        // Without Wi-Fi, downloadFile refuses the URI and the service stays out of the foreground.
        assertFalse(service.downloadFile(uri("/c.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception
    {
        setWifi(true);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String slow = uri("/slow.mp3");
        assertTrue(service.downloadFile(slow));
        // Host.start does not idle, so the download runs on its own thread while await polls for
        // DOWNLOADING.
        Host.start(FileDownloader.class);
        Host.await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(slow);
        // Host.start asserts that a FileDownloader intent was started, so the cancel reaches the
        // downloader through one before the server is released.
        Host.start(FileDownloader.class);
        release.countDown();
        Host.idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        assertFalse(service.isDownloaded(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
        // Neither the final file nor the partial file may remain after a cancel.
        assertFalse(new File(service.getPartialPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedContentTypeIsAnError()
    {
        setWifi(true);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String page = uri("/page.html");
        download(service, page);

        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        // The ERROR broadcast must be the last event, and its FILE extra names the refused content
        // type.
        Intent error = events.get(events.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void deleteRemovesADownloadedFile()
    {
        setWifi(true);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String a = uri("/a.mp3");
        download(service, a);
        File file = new File(service.getFilePath(a));
        assertTrue(file.exists());

        // startId 2 follows the command of the earlier download; Host.idle runs the delete.
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", a)).startCommand(0, 2);
        Host.idle();

        assertFalse(file.exists());
        assertEquals(Arrays.asList(a), received("DELETED"));
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);
        assertFalse(service.isDownloaded(a));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception
    {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // Size 321 and status DOWNLOADED must survive the save and the load into a second service.
        first.get().updateItem(uri("/a.mp3"), 321, CacheItem.Status.DOWNLOADED);
        first.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs.cache")).startCommand(0, 1);
        assertNotNull(shadowOf(Host.run(AudioCacheSaver.class)).getLastForegroundNotification());
        assertEquals(Arrays.asList("songs.cache"), received("SAVED"));
        first.destroy();
        AudioCacheService.registerCache("songs.cache", null);

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        // Loading a file that does not exist gives exactly one ERROR broadcast before the real
        // cache is selected.
        second.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache")).startCommand(0, 1);
        Host.run(AudioCacheLoader.class);
        assertEquals(1, received("ERROR").size());
        second.get().selectCache("songs.cache");
        Host.run(AudioCacheLoader.class);

        assertEquals(Arrays.asList("songs.cache"), received("LOADED"));
        assertEquals(321, second.get().getItem(uri("/a.mp3")).size);
        assertEquals(CacheItem.Status.DOWNLOADED, second.get().getItem(uri("/a.mp3")).status);
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCache()
    {
        ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
        // The old cache holds /old.mp3 as ERROR and the new service holds /new.mp3 as QUEUED; the
        // merge keeps both and removes the old cache file.
        other.get().setItemStatus(uri("/old.mp3"), CacheItem.Status.ERROR);
        other.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "old.cache")).startCommand(0, 1);
        Host.run(AudioCacheSaver.class);
        other.destroy();
        AudioCacheService.registerCache("old.cache", null);

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setItemStatus(uri("/new.mp3"), CacheItem.Status.QUEUED);
        service.mergeAndDeleteCache("old.cache");
        Host.run(AudioCacheLoader.class);

        assertEquals(Arrays.asList("old.cache"), received("LOADED"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("/old.mp3")).status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri("/new.mp3")).status);
        assertFalse(Host.app().getFileStreamPath("old.cache").exists());
    }

    @Test
    public void downloadOfAnEarlierCacheIsMarkedInItsFile() throws Exception
    {
        setWifi(true);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectCache("first.cache");
        Host.run(AudioCacheLoader.class);
        String a = uri("/a.mp3");
        assertTrue(service.downloadFile(a));
        // The download is left running while the cache switches to second.cache. The saver, the
        // loader and then the updater run in that order, and the updater is expected in the
        // foreground.
        Host.start(FileDownloader.class);
        service.selectCache("second.cache");
        Host.run(AudioCacheSaver.class);
        Host.run(AudioCacheLoader.class);
        assertNotNull(shadowOf(Host.run(AudioCacheUpdater.class)).getLastForegroundNotification());

        assertEquals(Arrays.asList(a), received("DOWNLOADED"));
        AudioCacheService.registerCache("first.cache", null);
        // Reading first.cache from disk shows the track marked downloaded with its file present,
        // while the current cache does not hold it.
        AudioCacheMap first = AudioCacheLoader.read(Host.app(), "first.cache");
        assertTrue(first.isDownloaded(a));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(a));
        assertTrue(new File(first.getFilePath(a)).exists());
        assertFalse(service.isCached(a));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndChangesItems()
    {
        // onBind returns a ServiceBinder, and getService gives the service instance itself for
        // direct calls.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class)
                .create().get().onBind(new Intent(Host.app(), AudioCacheService.class))).getService();
        String a = uri("/a.mp3");
        assertFalse(service.isCached(a));

        service.setItemStatus(a, CacheItem.Status.QUEUED);
        service.updateItem(a, 2048, CacheItem.Status.DOWNLOADING);
        service.setItemStatus(a, CacheItem.Status.DOWNLOADING);
        Host.idle();

        assertTrue(service.isCached(a));
        assertEquals(2048, service.getItem(a).size);
        assertEquals("", service.getFilePath(a));
        // The three calls yield only two STATUS_CHANGE events, in this order, and the first event
        // carries the URI in its FILE extra.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), statusChanges());
        assertEquals(a, events.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void leastRecentlyUsedItemGoesWithItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. After get("a"), adding c evicts b, the least recently used item, and adding
        // d evicts a. Only a's eviction reaches the callback, and a's file is deleted with it.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File file = File.createTempFile("track", ".mp3");
        map.update("a", file.getPath());
        map.update("a", true);
        map.update("b", CacheItem.Status.QUEUED);
        map.get("a");
        map.update("c", CacheItem.Status.QUEUED);
        map.update("d", CacheItem.Status.QUEUED);

        assertFalse(map.contains("b"));
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
        assertTrue(map.contains("c") && map.contains("d"));
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE event in the order they were received.
     */
    private List<String> statusChanges()
    {
        List<String> statuses = new ArrayList<>();
        for (Intent event : events)
        {
            if (event.getAction().equals(BROADCAST + "STATUS_CHANGE"))
            {
                statuses.add(event.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }
}
