/*
 * Holds one volatile static playlist that both loaded and expanded simply replace, visible to
 * every thread.
 */
package com.ixdevo.naira;

/**
 * Keeps the playlist that the playlist manager last loaded or expanded as the one it serves.
 */
final class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
