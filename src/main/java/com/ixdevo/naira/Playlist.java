/*
 * Holds a playlist's descriptive fields and its tracks. It is built either from a stored file
 * through PlaylistFile or from parallel arrays through PlaylistExpander. PlaylistFile reads and
 * writes the binary format with a header check and a state that another thread can set to
 * CANCELLED. PlaylistExpander fills a fresh Playlist, and build copies its remaining fields in.
 */
package com.ixdevo.naira;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Playlist {

	String id;

	String name;

	String author;

	String category;

	String description;

	String language;

	final List<AudioItem> items = new ArrayList<>();

	Playlist() {
	}

	Playlist(PlaylistFile playlistFile, Context context) {
		id = playlistFile.playlist.id;
		name = playlistFile.playlist.name;
		author = playlistFile.playlist.author;
		category = playlistFile.playlist.category;
		description = playlistFile.playlist.description;
		language = playlistFile.playlist.language;
		// The list is copied, but the AudioItem objects are shared with the file's playlist.
		items.addAll(playlistFile.playlist.items);
	}

	/**
	 * A playlist as it is stored in the app's private files: a header, the time of writing, the
	 * playlist's fields and its tracks, in DataOutputStream's format.
	 */
	static class PlaylistFile {

		enum State {
			LOADING, SAVING, CANCELLED, FAILED, DONE
		}

		private static final int HEADER = 0x4E504C31;

		/**
		 * Volatile so that a CANCELLED set from another thread is seen while read loops.
		 */
		volatile State state;

		long timestamp;

		private Playlist playlist;

		/**
		 * Starts with an empty playlist that read fills in.
		 */
		PlaylistFile() {
			playlist = new Playlist();
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Setting LOADING first overwrites any earlier CANCELLED, so only a cancel during the
		 * track loop stops the read. In that case state stays CANCELLED and the tracks read so far
		 * remain. A missing file or other I/O error throws with the state left at LOADING.
		 */
		void read(Context context, String fileName) throws IOException {
			state = State.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				if (in.readInt() != HEADER) {
					state = State.FAILED;
					return;
				}
				timestamp = in.readLong();
				playlist.id = in.readUTF();
				playlist.name = in.readUTF();
				playlist.author = in.readUTF();
				playlist.category = in.readUTF();
				playlist.description = in.readUTF();
				playlist.language = in.readUTF();
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						return;
					}
					// The arguments are file, title, description and type, matching write; Java
					// evaluates the four readUTF calls left to right.
					playlist.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			}
			state = State.DONE;
		}

		void write(DataOutputStream out) throws IOException {
			// Stamps the current time into both the field and the file; the caller owns the stream
			// and closes it.
			timestamp = System.currentTimeMillis();
			out.writeInt(HEADER);
			out.writeLong(timestamp);
			writeText(out, playlist.id, playlist.name, playlist.author, playlist.category, playlist.description,
					playlist.language);
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				writeText(out, item.file, item.title, item.description, item.type);
			}
		}

		private static void writeText(DataOutputStream out, String... texts) throws IOException {
			for (String text : texts) {
				// Null fields are stored as empty strings, so reading gives back "" where null was
				// written.
				out.writeUTF(text != null ? text : "");
			}
		}
	}

	/**
	 * Builds a playlist of one track per entry of the four arrays; cancel stops it between
	 * entries.
	 */
	static class PlaylistExpander {

		enum State {
			PENDING, RUNNING, CANCELLED, DONE
		}

		volatile State state = State.PENDING;

		String author;

		String category;

		String description;

		String language;

		private final Playlist playlist = new Playlist();

		PlaylistExpander(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the arrays in parallel by index up to files.length, so every other array must be
		 * at least that long. A cancel during the loop returns with the tracks added so far and
		 * the state left CANCELLED. Returning this lets build be chained.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!isCancelled()) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			state = State.DONE;
			return this;
		}

		/**
		 * Copies the four fields at call time, so set them before calling build; each call returns
		 * the same Playlist object.
		 */
		Playlist build() {
			playlist.author = author;
			playlist.category = category;
			playlist.description = description;
			playlist.language = language;
			return playlist;
		}
	}
}
