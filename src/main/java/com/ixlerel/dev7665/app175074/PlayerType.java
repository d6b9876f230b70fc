package com.ixlerel.dev7665.app175074;

/**
 * How the player gets its audio. Sent to AudioService as the ordinal in extra PLAYER_TYPE.
 */
public enum PlayerType {
    /**
     * Sent by ordinal, so new constants must go after existing ones.
     */
    STREAM
}
