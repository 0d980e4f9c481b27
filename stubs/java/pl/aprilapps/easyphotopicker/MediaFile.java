/*
 * Stand-in for the easyphotopicker library (pl.aprilapps.easyphotopicker): a picked file.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

/**
 * Holds only a File; the library's MediaFile also carries the picked item's Uri.
 */
public class MediaFile {

    private final File file;

    public MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
