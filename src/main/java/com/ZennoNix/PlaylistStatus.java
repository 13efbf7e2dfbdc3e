package com.ZennoNix;

/**
 * What a playlist manager ({@code Audio<digits>_PlaylistManager}) is doing or last did. The manager
 * stores {@link #name()} under "STATUS" in its shared preferences and sends it in the STATUS extra
 * of its broadcasts; readers turn it back with {@link #valueOf(String)}.
 * <ul>
 * <li>LOAD: LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.</li>
 * <li>EXPAND: EXPANDING, then EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING.</li>
 * <li>SAVE: SAVING, then SAVED or ERROR_SAVING.</li>
 * </ul>
 * UNKNOWN: nothing stored yet.
 */
public enum PlaylistStatus {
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
