/*
 * Loads, expands and saves one playlist on the IntentService worker thread and reports each
 * outcome to local broadcast receivers. Every step records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static helpers can tell other components whether a load,
 * expansion or save is under way. The loaded or expanded playlist is kept in a static field that
 * expand and save later read. A CANCEL intent is acted on in onStartCommand on the main thread,
 * marking the in-flight file or expander, and onHandleIntent checks those marks after its long
 * step to report a cancellation instead of a result.
 */
package com.ixdevo.naira;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536588_PlaylistManager extends IntentService {

	private static final String NAME_SELF = "Audio536588_PlaylistManager";

	/**
	 * Shared start of the action strings, returned by getActionPrefix so receivers can match any
	 * of them.
	 */
	private static final String ACTION_PREFIX = "com.ixdevo.naira.Audio536588.PlaylistManager.";

	private static final String ACTION_LOAD = "com.ixdevo.naira.Audio536588.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.ixdevo.naira.Audio536588.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.ixdevo.naira.Audio536588.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.ixdevo.naira.Audio536588.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.ixdevo.naira.Audio536588.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixdevo.naira.Audio536588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixdevo.naira.Audio536588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = "com.ixdevo.naira.Audio536588.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.ixdevo.naira.Audio536588.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions and serve both incoming requests and
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ixdevo.naira.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdevo.naira.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.ixdevo.naira.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.ixdevo.naira.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.ixdevo.naira.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.ixdevo.naira.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdevo.naira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdevo.naira.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdevo.naira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file holding the last status, so it outlives any one service instance.
	 */
	private static final String PREFS = "com.ixdevo.naira.Audio536588.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Process-wide and kept after the service is destroyed; set after a successful load or
	 * expansion, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields so cancel and onDestroy, running on the main thread, can reach the object the
	 * worker is using.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/*-- static methods --*/

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status was ever written; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String statusname = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusname);
			}
		}
		return playlistStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus playlistStatus = readStatus(c);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus playlistStatus = readStatus(c);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 turns off the staleness check, because loadPlaylist only compares ages when the
	 * limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio536588_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*-- Service overrides --*/

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the file's state is left alone, so destroying the service does
		// not mark that save cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.State.LOADING
					|| playlistFile.state == Playlist.PlaylistFile.State.SAVING) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
					|| playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so cancellation reaches work already running; the
		// CANCEL intent is still passed to super and later reaches onHandleIntent, where it does
		// nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio536588_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent i = null;
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrived during the read
					// is reported as CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio536588_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						} else {
							i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the read ended FAILED without
							// an exception.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// A null or empty file name is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids are needed; a missing extra leaves 0, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean isSave = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a cancel arriving during
							// expansion can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							playlistExpander.description = playlist.description;
							playlistExpander.language = playlist.language;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
					// If the shared flag was raised during expansion, neither branch runs, no
					// broadcast is sent and the status stays EXPANDING.
					if (!cancelled && playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (!cancelled) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then the static playlist is replaced,
							// then receivers are notified, so a receiver calling
							// getCurrentPlaylist sees the expanded one.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio536588_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
							if (isSave) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; for null inputs it
				// overwrites this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist newPlaylist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(newPlaylist, fileName);
			} else if (Audio536588_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// pass - cancel is handled in onStartCommand
			}
		}
	}

	/*-- private methods --*/

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, then persisted with commit, which writes synchronously so
		// readStatus in another component sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra tells receivers which failure or cancellation happened; file name and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The time is taken before the read. Example: limit 86,400,000 ms and a timestamp 90,000,000
	 * ms earlier gives an age above the limit, so STALE; a timestamp in the future gives a
	 * negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Assigned before reading so a cancel during read can mark this instance.
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		try {
			long now = System.currentTimeMillis();
			playlistFile.read(this, fileName);
			if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
				return playlist;
			}
			long ageMillis = now - playlistFile.timestamp;
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = new Playlist(playlistFile, this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist only when it is fresh.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Overwrites the named private file. The inner catch marks the file FAILED and rethrows; the
	 * finally flushes, then closes even if flush throws; the outer catch turns any IOException,
	 * including one from flush or close after a DONE write, into ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		DataOutputStream outputStream = null;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				try {
					playlistFile.state = Playlist.PlaylistFile.State.SAVING;
					outputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName,
							Context.MODE_PRIVATE)));
					playlistFile.write(outputStream);
					playlistFile.state = Playlist.PlaylistFile.State.DONE;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					throw e;
				} finally {
					if (outputStream != null) {
						try {
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// Reached only after the write, flush and close all succeed.
		setStatus(PlaylistStatus.SAVED);
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * IntentService needs a no-argument constructor; the name is passed to its worker thread.
	 */
	public Audio536588_PlaylistManager() {
		super(NAME_SELF);
	}

}
