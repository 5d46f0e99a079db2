/*
 * Runs the app from the command line. start builds a playlist from system properties, saves it and
 * launches Audio536588 as its launch intent would. It lets the playlist manager load, prints each
 * row, and can tap one row to print the dialog or toast that follows.
 */
package com.ixdevo.naira;

import static com.ixdevo.naira.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on its host, Robolectric, and prints what the screen shows (see README). With
 * -Dtracks="title|file-or-url|type;..." it first saves that playlist through the playlist
 * manager's SAVE; -Dtap=N then taps track N and prints its track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "command-line";
        playlist.name = "Command line";
        // An unset property gives one empty entry, and any entry without a bar is skipped.
        for (String track : System.getProperty("tracks", "").split(";")) {
            String[] parts = track.split("\\|");
            if (parts.length >= 2) {
                // 'Song|/music/a.mp3' becomes AudioItem('/music/a.mp3', 'Song', '', 'file'), the
                // type defaulting to file.
                playlist.items.add(new AudioItem(parts[1], parts[0], "", parts.length > 2 ? parts[2] : "file"));
            }
        }
        // With no tracks given, the saved playlist file is left as it is.
        if (!playlist.items.isEmpty()) {
            PlaylistManagerTest.save(playlist, Audio536588.PLAYLIST_FILE);
            Audio536588_PlaylistManager.setCurrentPlaylist(null);
        }
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Audio536588 audio = Robolectric.buildActivity(Audio536588.class, launch).setup().get();
        // Runs the load the activity started, so the list is filled before printing.
        Host.runNext(Audio536588_PlaylistManager.class);
        ListView list = audio.getListView();
        System.out.println("== " + audio.getTitle() + ": " + list.getCount() + " tracks");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(i + ". " + list.getItemAtPosition(i));
        }
        // The default -1, or an index past the end, skips tapping.
        int tap = Integer.parseInt(System.getProperty("tap", "-1"));
        if (tap >= 0 && tap < list.getCount()) {
            shadowOf(list).performItemClick(tap);
            Host.await(() -> audio.showingTrackInfo || ShadowToast.getLatestToast() != null);
            if (!audio.showingTrackInfo) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            System.out.println("== " + audio.getString(R.string.track_info));
            ViewGroup table = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.track_info_title).getParent();
            // Reads the table's children as label and value pairs, with each label at an even
            // index.
            for (int i = 0; i < table.getChildCount(); i += 2) {
                System.out.println(((TextView) table.getChildAt(i)).getText() + ": " + ((TextView) table.getChildAt(i + 1)).getText());
            }
        }
    }
}
