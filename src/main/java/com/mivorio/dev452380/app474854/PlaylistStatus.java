/*
 * Names each stage and outcome of loading, expanding and saving a playlist, including cancelled
 * and failed ends.
 */
package com.mivorio.dev452380.app474854;

/**
 * Status of a playlist manager, kept in its preferences under "STATUS".
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVED,
    ERROR_SAVING
}
