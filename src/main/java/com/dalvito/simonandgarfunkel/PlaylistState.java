package com.dalvito.simonandgarfunkel;

/**
 * The status of a playlist and of the work Audio235156_PlaylistManager does on it (kept in its
 * shared preferences by name).
 */
public enum PlaylistState {
	/**
	 * Stored by name, so renaming a constant loses states already saved.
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
