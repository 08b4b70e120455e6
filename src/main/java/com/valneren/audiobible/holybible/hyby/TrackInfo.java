package com.valneren.audiobible.holybible.hyby;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
