/*
 * Receives the tags TrackDetailsTask read, or null when the file had none.
 */
package com.ixdevo.naira;

interface ResultCallback {
    void onResult(TrackDetails trackDetails);
}
