/*
 * Immutable carrier for the artist, album and genre that one lookup finds, handed to
 * InfoCallback.onInfo.
 */
package com.mivorio.dev452380.app474854;

final class TrackMetadata {
    final String artist;
    final String album;
    final String genre;

    TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
