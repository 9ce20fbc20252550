package com.jalvedex.core;

/**
 * Told when the social SDK's data changes; answers whether it wants no further calls.
 */
public interface DataStateListener {
	boolean onDataStateChanged(DataState state);
}
