/*
 * Receives the TrackMetadata produced by a track info read.
 */
package com.mivorio.dev452380.app474854;

interface InfoCallback {
    /** Called with null when nothing could be read. */
    void onInfo(TrackMetadata metadata);
}
