/*
 * Exercises AudioCacheService through its binder and its start intents. Each helper service it
 * starts is run by hand with Host, so every step happens in a known order. A local HttpServer
 * serves audio, an HTML page, a 404 and a slow body held back by a latch. Host.record collects the
 * cache broadcasts into answers, which said and last read back. setUp binds a fresh service to a
 * new cache file and clears the broadcasts from loading it, so each test sees only its own.
 */
package com.ixdevo.naira;

import static com.ixdevo.naira.Host.app;
import static com.ixdevo.naira.Host.record;
import static com.ixdevo.naira.Host.run;
import static com.ixdevo.naira.Host.runNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache broadcast actions; said strips it to leave names such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.ixdevo.naira.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixdevo.naira.extra.";
    /**
     * 20000 bytes, so that /slow can send its body in two halves of 10000.
     */
    private static final byte[] SONG = new byte[20000];
    /**
     * Counter bumped in setUp to name the cache file; downloadForAnOldCacheFileUpdatesThatFile
     * also uses it to name the file it switches to.
     */
    private static int files;

    /**
     * Holds a /slow response after its first half until the test or tearDown counts down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> answers;
    private String cacheFile;

    @Before
    public void setUp() throws Exception {
        // A nonzero byte in SONG lets the byte comparison catch a file of the right length but the
        // wrong content.
        SONG[100] = 7;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /page paths get HTML with a text/html type, which the download refuses; every other
            // path gets SONG as audio/mpeg.
            byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow sends 10000 bytes and flushes so the client sees progress, then waits up
                // to 10 seconds on the latch before sending the rest.
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 10000);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                }
                // For /slow this writes bytes 10000 to 19999; for other paths it writes the whole
                // body from offset 0.
                out.write(body, path.startsWith("/slow") ? 10000 : 0, path.startsWith("/slow") ? 10000 : body.length);
            } catch (Exception e) {
                // The downloader went away.
            }
        });
        server.start();
        // Registered before the service exists so that broadcasts from its creation are captured
        // as well; they are cleared at the end of setUp.
        answers = record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent(app(), AudioCacheService.class);
        @SuppressWarnings("unchecked")
        AudioCacheBinder<AudioCacheService> binder = (AudioCacheBinder<AudioCacheService>) controller.get().onBind(bind);
        service = binder.getService();
        cacheFile = "cache" + ++files;
        // Switching starts an AudioCacheLoader, which is run right away so loading is done before
        // the test begins.
        service.switchFile(cacheFile, false);
        runNext(AudioCacheLoader.class);
        answers.clear();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Frees a /slow handler that is still blocked on the latch.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Delivers the intent as a start command with startId 2, then idles so its broadcasts
        // arrive.
        controller.withIntent(intent).startCommand(0, 2);
        Host.idle();
    }

    private static Intent action(String action) {
        return new Intent("com.ixdevo.naira.AudioCache.action." + action);
    }

    /**
     * Renders answers as action names with the STATUS extra appended, for example 'STATUS_CHANGE
     * QUEUED'.
     */
    private List<String> said() {
        List<String> said = new ArrayList<>();
        for (Intent answer : answers) {
            String status = answer.getStringExtra(EXTRA + "STATUS");
            said.add(answer.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
        return said;
    }

    /**
     * The latest broadcast with this action, or null when none came.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent answer : answers) {
            if (answer.getAction().equals(BROADCAST + action)) {
                found = answer;
            }
        }
        return found;
    }

    /**
     * Requests a download, then runs the FileDownloader and the AudioCacheSaver it leads to, in
     * that order, as runNext checks.
     */
    private String download(String path) {
        String uri = url(path);
        assertTrue(service.download(uri));
        runNext(FileDownloader.class);
        runNext(AudioCacheSaver.class);
        return uri;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        String uri = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // The foreground notification is up as soon as the request is queued, before the
        // downloader runs.
        assertEquals("Downloading", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        runNext(FileDownloader.class);
        // One download broadcasts QUEUED, DOWNLOADING and DOWNLOADED status changes, with the
        // matching events between them.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), said());
        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, service.getPath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // AUTOPLAY made the service send the given PendingIntent by the time the download
        // finished.
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        // The cache file is written, and the foreground state dropped, only after the saver runs.
        runNext(AudioCacheSaver.class);
        assertEquals(cacheFile, last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app(), cacheFile).isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        answers.clear();
        // A cached URI starts no downloader; it answers READY and ALREADY_IN_CACHE at once.
        assertTrue(service.download(uri));
        Host.idle();
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), said());
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsAreErrors() throws Exception {
        // An HTML answer and a 404 both end as ERROR entries that are not cached; the loop leaves
        // the error from /missing as the last one.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = download(path);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
        }
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // With the server stopped, the connection itself fails.
        server.stop(0);
        String uri = download("/gone.mp3");
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Connect"));

        // A broadcast saying there is no connectivity makes download refuse at once without
        // starting a service.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.idle();
        try {
            assertFalse(service.download(url("/song.mp3")));
            assertNull(shadowOf(app()).getNextStartedService());
        } finally {
            // Restores connectivity even if an assertion above fails.
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.idle();
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("/song.mp3");
        String path = service.getPath(uri);
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // The DELETED broadcast is polled for rather than expected after a single idle.
        Host.await(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertFalse(service.delete(uri));
    }

    @Test
    public void savedCacheOpensAndReloads() throws Exception {
        String uri = download("/song.mp3");
        String path = service.getPath(uri);
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        runNext(AudioCacheSaver.class);
        assertEquals("saved", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // With ONLY_IF_CHANGED and nothing changed since the save, no saver is started.
        start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app()).getNextStartedService());

        AudioCacheService.putCache("saved", null);
        // other was never written, so loading it ends in ERROR and leaves no entry for the URI.
        service.switchFile("other", false);
        runNext(AudioCacheLoader.class);
        assertEquals(BROADCAST + "ERROR", answers.get(answers.size() - 1).getAction());
        assertFalse(service.hasEntry(uri));
        // Loading saved again restores the entry as downloaded and cached, with its old path.
        service.switchFile("saved", false);
        runNext(AudioCacheLoader.class);
        assertEquals("saved", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED + " true", item.status + " " + item.cached);
        assertEquals(path, service.getPath(uri));

        answers.clear();
        // LOAD_CACHE reloads the current file, saved.
        start(action("LOAD_CACHE"));
        runNext(AudioCacheLoader.class);
        assertEquals("saved", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void oldCacheFileMergesIntoTheCurrentOne() throws Exception {
        // Writes a separate cache file holding one cached URL, to be merged in.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://old/a.mp3", true);
        old.write(app(), "old");
        String uri = download("/song.mp3");
        // MERGE_AND_DELETE adds the old file's entries to the current cache and removes that file;
        // the removal is awaited below.
        run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://old/a.mp3"));
        assertTrue(service.isCached(uri));
        Host.await(() -> !app().getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(app(), "old"));
    }

    @Test
    public void downloadForAnOldCacheFileUpdatesThatFile() throws Exception {
        String uri = url("/song.mp3");
        String missing = url("/missing.mp3");
        // Both requests are queued and their downloader intents taken before either one runs.
        assertTrue(service.download(uri));
        Intent request = shadowOf(app()).getNextStartedService();
        assertTrue(service.download(missing));
        Intent failing = shadowOf(app()).getNextStartedService();
        // The cache file is switched while both downloads are still pending.
        service.switchFile("next" + files, false);
        runNext(AudioCacheLoader.class);
        // The failing request runs first and is no longer pending once it has failed.
        run(FileDownloader.class, failing);
        assertFalse(service.isPending(missing));
        // Finishing a download meant for the old file starts AudioCacheUpdater with SET_DOWNLOADED
        // instead of touching the current map.
        run(FileDownloader.class, request);
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals("com.ixdevo.naira.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        answers.clear();
        run(AudioCacheUpdater.class, update);
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The update went into the old file on disk, and the current cache has no entry for the
        // URI.
        CacheItem item = AudioCacheMap.read(app(), cacheFile).getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED + " true", item.status + " " + item.cached);
        assertFalse(service.hasEntry(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        String uri = url("/slow.mp3");
        assertTrue(service.download(uri));
        Intent request = shadowOf(app()).getNextStartedService();
        // Started without Host.run, so no looper is idled here; the test waits below for progress
        // instead.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request)
                .create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
        // Progress above 0 shows the first half of /slow arrived; the maximum equals the full body
        // length of 20000.
        Host.await(() -> notifications.getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(SONG.length, notifications.getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Destroying the downloader before the latch is released stops the transfer, which ends as
        // CANCELLED with its partial file removed.
        downloader.destroy();
        release.countDown();
        Host.await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
    }
}
