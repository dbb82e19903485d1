package com.ixlevan.usaeasylistening;

/**
 * Kind of player used for the station screens' tracks.
 */
public enum PlayerType {
    STREAM
}
