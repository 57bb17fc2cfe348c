package com.mivorio.dev746621.app1059582;

/** How the audio service plays a track; its ordinal is the PLAYER_TYPE extra (0 = STREAM). */
enum PlayerType {
    STREAM
}
