/*
 * Lists the titles of the current playlist and, on a tap, gathers one track's info into six string
 * fields that it shows in a dialog. onCreate registers a local receiver for the playlist-loaded
 * and playlist-expanded broadcasts, then starts a load of the file named by PLAYLIST_FILE. Each of
 * those broadcasts rebuilds the list from Audio536588_PlaylistManager.getCurrentPlaylist. A tap
 * shows the progress dialog and starts one of three lookups. Their static nested callbacks remove
 * that dialog, fill the fields, copy them into the one inflated trackInfoView and show the info
 * dialog. The fields, showingTrackInfo and lastFailedUrl are state that the activity shares with
 * those callbacks.
 */
package com.ixdevo.naira;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen: the tracks of the saved playlist. A tapped track shows its track info in
 * dialog 2; dialog 3 shows while that info is fetched.
 */
public class Audio536588 extends ListActivity implements DialogInterface.OnDismissListener {

    static final String PLAYLIST_FILE = "playlist";

    /**
     * URL of the last stream whose lookup failed with code -3 or -1. A later tap on that same
     * stream goes straight to TrackInfoFallback and starts no new TrackInfoListener.
     */
    String lastFailedUrl;
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * True from the moment a callback shows the info dialog until onDismiss sets it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreate and reused as the info dialog's content, so updateTrackInfoViews
     * only works after onCreate has run.
     */
    private View trackInfoView;
    private ArrayAdapter<String> listAdapter;
    private PlaylistReceiver playlistReceiver;

    /**
     * Rebuilds the adapter from scratch: it clears it, then adds each item's title in playlist
     * order. With no current playlist the list stays empty. It is static so the nested callbacks
     * can call it with their activity.
     */
    static void refreshList(Audio536588 audio) {
        audio.listAdapter.clear();
        Playlist playlist = Audio536588_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (AudioItem item : playlist.items) {
                audio.listAdapter.add(item.title);
            }
        }
    }

    /**
     * Resets all six fields so that nothing from the previous track is shown.
     */
    static void clearTrackInfo(Audio536588 audio) {
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = "";
    }

    /**
     * Copies the six fields into the matching TextViews of trackInfoView. The dialog shows
     * whatever was last copied, so a field changed after this call does not appear until the next
     * call.
     */
    static void updateTrackInfoViews(Audio536588 audio) {
        View view = audio.trackInfoView;
        ((TextView) view.findViewById(R.id.track_info_title)).setText(audio.trackInfoTitle);
        ((TextView) view.findViewById(R.id.track_info_artist)).setText(audio.trackInfoArtist);
        ((TextView) view.findViewById(R.id.track_info_album)).setText(audio.trackInfoAlbum);
        ((TextView) view.findViewById(R.id.track_info_year)).setText(audio.trackInfoYear);
        ((TextView) view.findViewById(R.id.track_info_shoutcast)).setText(audio.trackInfoShoutcast);
        ((TextView) view.findViewById(R.id.track_info_description)).setText(audio.trackInfoDescription);
    }

    /**
     * Shows a stream's track info as TrackDetailsCallback shows a file's, with the stream title in
     * place of the tags.
     */
    static void showTrackInfo(Audio536588 audio, AudioItem item, TrackInfo trackInfo) {
        // removeDialog both dismisses and discards dialog 3, so onCreateDialog builds a fresh one
        // on the next tap.
        audio.removeDialog(3);
        clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // Only the shoutcast field gets data from the stream; artist, album and year stay blank
        // from clearTrackInfo.
        audio.trackInfoShoutcast = trackInfo.title;
        audio.trackInfoDescription = item.description;
        updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        refreshList(audio);
        audio.showDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty; refreshList fills it here and again on every playlist broadcast.
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(listAdapter);
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        // The receiver handles both actions the same way, by rebuilding the list.
        IntentFilter intentFilter = new IntentFilter(Audio536588_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(Audio536588_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentFilter);
        // The load runs in a service. The refreshList right after it shows whatever playlist is
        // already current, and the LOADED broadcast refreshes the list again once the file has
        // been read.
        startService(Audio536588_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        refreshList(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep delivering to
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // position indexes the current playlist's items directly, because refreshList added the
        // titles in that same order.
        AudioItem item = Audio536588_PlaylistManager.getCurrentPlaylist().items.get(position);
        // The progress dialog goes up before any lookup starts; the callbacks that show a result
        // or an error remove it again with removeDialog(3).
        showDialog(3);
        // Example: an item of type "stream" whose file equals lastFailedUrl skips the network and
        // shows the fallback directly; any non-stream item reads its details from the file.
        if (!AudioItem.TYPE_STREAM.equals(item.type)) {
            new TrackDetailsTask(new TrackDetailsCallback(this, item), new TrackInfoError(this)).execute(item.file);
        } else if (item.file.equals(lastFailedUrl)) {
            new TrackInfoFallback(this, item).run();
        } else {
            // The callback handles both success and failure; the fallback is handed over as a
            // Runnable.
            new TrackInfoListener(item.file, new TrackInfoCallback(this, item), new TrackInfoFallback(this, item)).execute();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog discards that dialog; ids other than 2 and 3 go to
        // the superclass.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            return progressDialog;
        }
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The dismiss listener is how showingTrackInfo returns to false, whether the user taps
            // OK or backs out.
            dialog.setOnDismissListener(this);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showingTrackInfo = false;
    }

    /**
     * An inner class, not static, so it can reach the registering activity through
     * Audio536588.this.
     */
    public class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList(Audio536588.this);
        }
    }

    /**
     * Only failure codes -3 and -1 record the URL; any other code leaves lastFailedUrl as it was.
     */
    static final class TrackInfoCallback implements TrackInfoListener.Callback {
        final Audio536588 audio;
        final AudioItem item;

        TrackInfoCallback(Audio536588 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The success path for a stream hands everything to showTrackInfo.
            Audio536588.showTrackInfo(audio, item, trackInfo);
        }

        @Override
        public final void onFailure(String url, int code) {
            if (code == -3 || code == -1)
                audio.lastFailedUrl = url;
        }
    }

    /**
     * Receives the result of a TrackDetailsTask for a non-stream item and fills the fields from
     * its tags.
     */
    static final class TrackDetailsCallback implements ResultCallback {
        final Audio536588 audio;
        final AudioItem item;

        TrackDetailsCallback(Audio536588 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackDetails trackdetails) {
            audio.removeDialog(3);
            // Clearing first means no field from an earlier track survives. A null TrackDetails still
            // opens the dialog, with artist, album and year blank and only title and description taken
            // from the item.
            Audio536588.clearTrackInfo(audio);
            audio.trackInfoTitle = item.title;
            if (trackdetails != null) {
                audio.trackInfoArtist = trackdetails.artist;
                audio.trackInfoAlbum = trackdetails.album;
                audio.trackInfoYear = trackdetails.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Files carry no stream title, so the shoutcast field is always blank here.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio536588.updateTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            Audio536588.refreshList(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Shows an item with only its title and description. It runs directly for a URL in
     * lastFailedUrl and is also handed to TrackInfoListener.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio536588 audio;
        final AudioItem item;

        TrackInfoFallback(Audio536588 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // This fallback shows the same content as a null TrackDetails result. Unlike that path,
            // refreshList runs here before showingTrackInfo is set.
            audio.removeDialog(3);
            Audio536588.clearTrackInfo(audio);
            Audio536588.refreshList(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio536588.updateTrackInfoViews(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * The error path of TrackDetailsTask: it shows no info dialog, only removes the progress
     * dialog and shows a long toast.
     */
    static final class TrackInfoError implements Runnable {
        final Audio536588 audio;

        TrackInfoError(Audio536588 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
