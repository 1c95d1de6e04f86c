/*
 * Stages a playlist manager passes through while loading, expanding and saving; all three have an
 * error outcome, the first two a cancelled one.
 */
package com.qualavio.forlifeg.berenk;

/**
 * What a playlist manager last did; each manager keeps it in its preferences under STATUS.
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
