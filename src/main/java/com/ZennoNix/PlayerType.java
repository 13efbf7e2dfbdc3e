package com.ZennoNix;

/**
 * How the screens play a track: {@link #STREAM}, played from its source by AudioService (the
 * only type the code uses; its ordinal 0 is the PLAYER_TYPE extra the service sends).
 */
public enum PlayerType {
    STREAM
}
