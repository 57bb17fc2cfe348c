package com.mivorio.dev746621.app1059582;

/**
 * The state of a playlist manager's last job. The managers persist the name of the constant and
 * parse it back with valueOf, so a constant must never be renamed.
 */
enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    LOADING,
    /** The saved file was young enough and the playlist was built from it. */
    FRESH,
    /** The saved file was too old, or dated in the future. */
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
