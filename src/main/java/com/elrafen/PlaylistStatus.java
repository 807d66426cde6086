package com.elrafen;

/**
 * Status of Audio543118_PlaylistManager, kept in its SharedPreferences by name.
 */
public enum PlaylistStatus {
    /**
     * Kept by name, so a renamed constant no longer matches a stored status.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
