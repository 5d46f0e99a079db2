/*
 * Tests Audio536588_PlaylistManager as a started service. Each step builds an action intent, runs
 * it with Host.run, and checks the last broadcast in answers along with the manager's static
 * current playlist and saved status. Audio536588Test and Launcher also use save and playlist to
 * put a playlist on disk before an activity starts.
 */
package com.ixdevo.naira;

import static com.ixdevo.naira.Host.app;
import static com.ixdevo.naira.Host.record;
import static com.ixdevo.naira.Host.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts share this prefix; the manager's extras use EXTRA instead.
     */
    private static final String PREFIX = "com.ixdevo.naira.Audio536588.PlaylistManager.";
    private static final String EXTRA = "com.ixdevo.naira.PlaylistManager.extra.";

    private List<Intent> answers;

    @Before
    public void setUp() {
        // The current playlist is held statically, so it is cleared before each test.
        Audio536588_PlaylistManager.setCurrentPlaylist(null);
        answers = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    static Intent intent(String action, String fileName) {
        // Explicit intent for the manager, with an action such as LOAD or SAVE and the file name
        // extra, which may be null.
        return new Intent(PREFIX + "action." + action, null, app(), Audio536588_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    static void save(Playlist playlist, String fileName) {
        // SAVE writes whatever playlist is current, so this playlist is made current first.
        Audio536588_PlaylistManager.setCurrentPlaylist(playlist);
        run(Audio536588_PlaylistManager.class, intent("SAVE", fileName));
    }

    static Playlist playlist(String... trackTitles) {
        Playlist playlist = new Playlist();
        playlist.id = "p1";
        playlist.name = "Morning";
        playlist.author = "Ada";
        playlist.category = "Talk";
        playlist.description = "News and songs";
        playlist.language = "ha";
        for (String title : trackTitles) {
            // Each title gives a file track whose file is the loopback URL plus the title and
            // whose description is the title plus ' notes'.
            playlist.items.add(new AudioItem("http://127.0.0.1/" + title, title, title + " notes", "file"));
        }
        return playlist;
    }

    /**
     * Reads an extra of the newest broadcast; answers must not be empty.
     */
    private String last(String extra) {
        return answers.get(answers.size() - 1).getStringExtra(EXTRA + extra);
    }

    private String action(int index) {
        // Strips the prefix and 'broadcast.' to leave names such as PLAYLIST_SAVED.
        return answers.get(index).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    private String lastAction() {
        return action(answers.size() - 1);
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        // The status is UNKNOWN before any save, SAVED after one, and FRESH after a load.
        assertEquals(PlaylistStatus.UNKNOWN, Audio536588_PlaylistManager.readStatus(app()));
        Playlist saved = playlist("one", "two");
        save(saved, "list");
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, Audio536588_PlaylistManager.readStatus(app()));

        Audio536588_PlaylistManager.setCurrentPlaylist(null);
        run(Audio536588_PlaylistManager.class, Audio536588_PlaylistManager.createLoadIntent(app(), "list"));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals("p1", last("PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio536588_PlaylistManager.readStatus(app()));
        Playlist loaded = Audio536588_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is the very instance AudioService uses.
        assertSame(loaded, AudioService.playlist);
        assertEquals(saved.id + saved.name + saved.author + saved.category + saved.description + saved.language,
                loaded.id + loaded.name + loaded.author + loaded.category + loaded.description + loaded.language);
        assertEquals(2, loaded.items.size());
        AudioItem two = loaded.items.get(1);
        assertEquals("http://127.0.0.1/two|two|two notes|file", two.file + "|" + two.title + "|" + two.description + "|" + two.type);
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() {
        Audio536588_PlaylistManager.setCurrentPlaylist(playlist());
        // The same framework string array feeds files, titles, descriptions and types, so each
        // entry becomes one track's title and file alike.
        int array = android.R.array.emailAddressTypes;
        run(Audio536588_PlaylistManager.class, intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", array).putExtra(EXTRA + "TITLES_RES_ID", array)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING, the EXPANDED broadcast comes first and SAVED comes last.
        assertEquals("PLAYLIST_EXPANDED", action(0));
        assertEquals("PLAYLIST_SAVED", lastAction());
        Playlist expanded = Audio536588_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        String[] entries = app().getResources().getStringArray(array);
        assertEquals(entries.length, expanded.items.size());
        // Expanding keeps the id and author of the playlist it started from.
        assertEquals("p1Ada", expanded.id + expanded.author);
        assertEquals(entries[0], expanded.items.get(0).title);

        Audio536588_PlaylistManager.setCurrentPlaylist(null);
        run(Audio536588_PlaylistManager.class, Audio536588_PlaylistManager.createLoadIntent(app(), "expanded"));
        assertEquals(entries.length, Audio536588_PlaylistManager.getCurrentPlaylist().items.size());
    }

    @Test
    public void loadRefusesMissingStaleAndBrokenFiles() throws Exception {
        run(Audio536588_PlaylistManager.class, Audio536588_PlaylistManager.createLoadIntent(app(), "absent"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", last("STATUS"));

        save(playlist("one"), "old");
        Audio536588_PlaylistManager.setCurrentPlaylist(null);
        Thread.sleep(5);
        // After a 5 ms sleep, a file saved moments ago is older than the 1 ms MAX_AGE, so the load
        // reports STALE.
        run(Audio536588_PlaylistManager.class, intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last("STATUS"));

        // Text that is not a playlist is refused with PLAYLIST_NOT_LOADED.
        write("text", "not a playlist at all".getBytes());
        run(Audio536588_PlaylistManager.class, intent("LOAD", "text"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());

        byte[] whole = Files.readAllBytes(app().getFileStreamPath("old").toPath());
        // The saved file with its last 4 bytes cut reports ERROR_LOADING, leaves no current
        // playlist and clears the loading flag.
        write("cut", Arrays.copyOf(whole, whole.length - 4));
        run(Audio536588_PlaylistManager.class, intent("LOAD", "cut"));
        assertEquals("ERROR_LOADING", last("STATUS"));
        assertNull(Audio536588_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audio536588_PlaylistManager.isLoadingOrExpanding(app()));
    }

    private static void write(String fileName, byte[] bytes) throws IOException {
        try (FileOutputStream out = app().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    @Test
    public void expandAndSaveWithoutPlaylistAreErrors() {
        // With no current playlist, EXPAND and SAVE each broadcast ERROR with their own status,
        // and SAVE writes no file.
        run(Audio536588_PlaylistManager.class, intent("EXPAND", "x"));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", last("STATUS"));
        run(Audio536588_PlaylistManager.class, intent("SAVE", "x"));
        assertEquals("ERROR_SAVING", last("STATUS"));
        assertFalse(app().getFileStreamPath("x").exists());
    }

    @Test
    public void cancelEndsTheLoadThatFollows() {
        save(playlist("one"), "list");
        // CANCEL and then LOAD are queued on one service instance before its looper is idled, so
        // the cancel is pending when the load is handled.
        ServiceController<Audio536588_PlaylistManager> controller = Robolectric
                .buildService(Audio536588_PlaylistManager.class, intent("CANCEL", null)).create().startCommand(0, 1);
        controller.withIntent(Audio536588_PlaylistManager.createLoadIntent(app(), "list")).startCommand(0, 2);
        Shadows.shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        // Idling the main looper delivers the ERROR broadcast carrying CANCELLED_LOADING.
        Host.idle();
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_LOADING", last("STATUS"));
        assertFalse(Audio536588_PlaylistManager.isLoadingOrExpanding(app()));
    }
}
