package com.mivorio.dev746621.app1059582;

/**
 * How the audio screens play their tracks. Its ordinal travels as the PLAYER_TYPE extra of the
 * AudioService intents and broadcasts (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
