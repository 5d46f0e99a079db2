/*
 * An immutable record of one playlist track; the main screen compares its type with TYPE_STREAM to
 * choose how track info is fetched.
 */
package com.ixdevo.naira;

/**
 * One track of a playlist. file is a URL or a path; type is one of the playlist's track types,
 * TYPE_STREAM for a stream that carries its own track info.
 */
class AudioItem {

	static final String TYPE_STREAM = "stream";

	final String file;

	final String title;

	final String description;

	final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
