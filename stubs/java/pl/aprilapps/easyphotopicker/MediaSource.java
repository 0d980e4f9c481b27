/*
 * Stand-in for the easyphotopicker library (pl.aprilapps.easyphotopicker): where a picked file
 * comes from.
 */
package pl.aprilapps.easyphotopicker;

/**
 * Only GALLERY here; the library's enum also names camera, documents and chooser sources.
 */
public enum MediaSource {
    GALLERY
}
