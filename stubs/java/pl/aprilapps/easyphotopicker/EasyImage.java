/*
 * Stand-in for the easyphotopicker library (pl.aprilapps.easyphotopicker), not served by a registry.
 * Only the type is used (a field of ScriptLibrary.DataView); the app picks images through
 * Android's own picker intent (ACTION_GET_CONTENT).
 */
package pl.aprilapps.easyphotopicker;

/**
 * Empty here; the library's EasyImage has a builder and picker methods.
 */
public class EasyImage {
}
