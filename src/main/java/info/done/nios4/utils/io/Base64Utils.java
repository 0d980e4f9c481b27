/*
 * Reads a whole file into memory and returns it Base64-encoded.
 */
package info.done.nios4.utils.io;

import android.util.Base64;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public final class Base64Utils {

    /**
     * The file's bytes in Base64 on one line; "" when the file can't be read.
     */
    public static String getBase64(File file) {
        try {
            // NO_WRAP avoids line breaks, which a data URI can't hold.
            return Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
        } catch (IOException e) {
            Timber.e(e);
            return "";
        }
    }
}
