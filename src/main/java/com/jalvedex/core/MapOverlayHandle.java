package com.jalvedex.core;

/**
 * The type a map marker is handed back as.
 */
public interface MapOverlayHandle {
}
