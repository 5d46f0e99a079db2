/*
 * Filled by TrackDetailsTask; any field stays null when its tag is absent.
 */
package com.ixdevo.naira;

/**
 * The tags of an audio file.
 */
final class TrackDetails {

    String artist;
    String album;
    String year;
}
