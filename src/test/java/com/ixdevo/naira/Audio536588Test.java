/*
 * Checks Audio536588's track info dialog end to end. Each test saves a playlist, starts the
 * activity, taps list rows and reads the dialog fields. A local HttpServer plays the stream and a
 * shadowed MediaMetadataRetriever supplies the file tags. The server's request count proves that a
 * failed URL is not asked again.
 */
package com.ixdevo.naira;

import static com.ixdevo.naira.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio536588Test {

    /**
     * Counts every request the server gets during one test;
     * failedStreamFallsBackAndIsNotAskedAgain expects exactly one.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private ActivityController<Audio536588> controller;
    private Audio536588 audio;

    /** An ICY stream: 16 bytes of audio, then a metadata block, when asked with Icy-MetaData: 1. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is 16 zero bytes of audio, then length byte 2 for a 32-byte block, then the
            // StreamTitle text padded with zeros to 32 bytes. Only /live asked with Icy-MetaData:
            // 1 gets icy-metaint, so /plain answers 200 without it and /missing answers 404.
            body.write(new byte[16]);
            body.write(2);
            body.write("StreamTitle='Song A';".getBytes());
            body.write(new byte[32 - "StreamTitle='Song A';".length()]);
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")) && path.equals("/live")) {
                exchange.getResponseHeaders().add("icy-metaint", "16");
            }
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.toByteArray());
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // controller is set by launch, which every test calls.
        controller.destroy();
        server.stop(0);
    }

    /**
     * Saves the tracks to the file the activity reads and clears the in-memory playlist so it is
     * loaded from that file. It then runs the PlaylistManager service the activity started.
     */
    private void launch(AudioItem... tracks) {
        Playlist playlist = PlaylistManagerTest.playlist();
        for (AudioItem track : tracks) {
            playlist.items.add(track);
        }
        PlaylistManagerTest.save(playlist, Audio536588.PLAYLIST_FILE);
        Audio536588_PlaylistManager.setCurrentPlaylist(null);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        controller = Robolectric.buildActivity(Audio536588.class, launch).setup();
        audio = controller.get();
        Host.runNext(Audio536588_PlaylistManager.class);
    }

    private AudioItem stream(String path) {
        // The arguments are file URL, title, description and type; the description Live shows in
        // the dialog's last field.
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + path, "Radio " + path, "Live", AudioItem.TYPE_STREAM);
    }

    /** Taps a track and returns the track info dialog's values, or null when no dialog came. */
    private String tap(int position) throws Exception {
        // Clears toasts so that one left from an earlier tap cannot end the wait below.
        ShadowToast.reset();
        shadowOf(audio.getListView()).performItemClick(position);
        // The lookups run on worker threads, so this polls until the dialog is up or a toast has
        // come.
        Host.await(() -> audio.showingTrackInfo || ShadowToast.getLatestToast() != null);
        if (!audio.showingTrackInfo) {
            return null;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder values = new StringBuilder();
        // Values are joined in this order with a trailing bar, so 'Radio /live||||Song A|Live|'
        // means empty artist, album and year, Song A from the stream, and Live as the description.
        for (int id : new int[] {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
                R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description}) {
            values.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        dialog.dismiss();
        // Idling delivers the dismissal, after which showingTrackInfo must be false for the next
        // tap.
        Host.idle();
        assertFalse(audio.showingTrackInfo);
        return values.toString();
    }

    @Test
    public void tappedTracksShowTheirTrackInfo() throws Exception {
        // Tags are keyed by the same path the second track uses.
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch(stream("/live"), new AudioItem("/music/a.mp3", "Song", "Tagged", "file"));
        ListView list = audio.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Song", list.getItemAtPosition(1));

        assertEquals("Radio /live||||Song A|Live|", tap(0));
        assertEquals("Song|Ada|Dawn|1999||Tagged|", tap(1));
        assertNull(audio.lastFailedUrl);
    }

    @Test
    public void failedStreamFallsBackAndIsNotAskedAgain() throws Exception {
        launch(stream("/missing"), stream("/plain"));
        // The 404 leaves the stream field blank; the second tap of the same URL makes no request,
        // so the count stays 1.
        assertEquals("Radio /missing|||||Live|", tap(0));
        assertTrue(audio.lastFailedUrl.endsWith("/missing"));
        assertEquals("Radio /missing|||||Live|", tap(0));
        assertEquals(1, requests.get());

        // /plain answers 200 without icy-metaint, which also counts as a failure and replaces
        // lastFailedUrl.
        assertEquals("Radio /plain|||||Live|", tap(1));
        assertTrue(audio.lastFailedUrl.endsWith("/plain"));
    }

    @Test
    public void fileWithoutTagsShowsBlanksAndUnreadableFileToasts() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"), new IllegalArgumentException("unreadable"));
        launch(new AudioItem("/music/plain.mp3", "Plain", "Untagged", "file"), new AudioItem("/music/bad.mp3", "Bad", "", "file"));
        // plain.mp3 has no shadow tags, so the task returns null and only the title and
        // description show; bad.mp3 throws, so a toast comes instead of a dialog.
        assertEquals("Plain|||||Untagged|", tap(0));
        assertNull(tap(1));
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
