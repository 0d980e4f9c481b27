/*
 * Saves text for a script as a file in the app's own Documents folder on external storage and
 * shows a toast with the full path. The activity is held through a WeakReference, so a script that
 * outlives its screen writes nothing.
 */
package info.done.nios4.script;

import android.os.Environment;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import info.done.nios4.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.luaj.vm2.LuaError;

public final class ScriptLibraryFileUtils {

    /**
     * Writes the text into the app's Documents folder and tells the user where; a write error
     * becomes a Lua error of the calling script. Nothing is written once the activity is gone.
     */
    public static void writeFileToDocumentsFolder(WeakReference<FragmentActivity> activityRef, Script script, String filename, String content) {
        FragmentActivity activity = activityRef.get();
        // When the activity is gone this returns quietly, with no file and no error.
        if (activity == null) {
            return;
        }
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), filename);
        try {
            // UTF-8 text. commons-io writeStringToFile overwrites an existing file and creates any
            // missing parent folders.
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped as a LuaError so the failure surfaces in the running script, and Script.run
            // reports it with the generic error code.
            throw new LuaError(e);
        }
        // runOnUiThread posts the toast when this is called from a thread other than the main one.
        script.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.SCRIPT_FILE_SAVED_s, file.getAbsolutePath()), Toast.LENGTH_LONG).show());
    }
}
