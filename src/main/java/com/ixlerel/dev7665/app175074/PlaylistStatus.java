package com.ixlerel.dev7665.app175074;

/**
 * Status of a playlist manager's last job. Names are stored in preferences and sent in
 * broadcasts, then read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant breaks valueOf on names already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
