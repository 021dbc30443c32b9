/*
 * Lists the player's modes; STREAM is its only constant.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

/**
 * How the player plays tracks: STREAM plays them from their addresses (PLAYER_TYPE extra 0).
 */
enum PlayerType {
    STREAM
}
