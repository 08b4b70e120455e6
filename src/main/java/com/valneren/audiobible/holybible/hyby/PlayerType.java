package com.valneren.audiobible.holybible.hyby;

/**
 * How the player gets a remote track: it streams it.
 */
public enum PlayerType {
    STREAM
}
