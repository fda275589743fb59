/*
 * Loading, expanding and saving each have an in-progress value followed by their outcomes.
 */
package com.mivorio.dev741423.app815145;

/**
 * Where a playlist manager stands with its playlist file.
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
