/*
 * Deletes the files directly inside a folder whose last change is at least the given number of
 * hours old, and logs any error instead of throwing it.
 */
package info.done.nios4.utils.io;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;

import timber.log.Timber;

public class FileCacheUtils {

  public static void clearCacheFolder(File folder, int distanceInHours) {
    try {
      // The 60L makes the product a long, so large hour counts do not overflow int; 24 hours sets
      // the cutoff 86,400,000 ms before now.
      long distance = System.currentTimeMillis() - distanceInHours * 60L * 60 * 1000;
      AgeFileFilter ageFileFilter = new AgeFileFilter(distance);
      // A null directory filter keeps the search to the folder's top level.
      Collection<File> oldFiles = FileUtils.listFiles(folder, ageFileFilter, null);

      for (File file : oldFiles) {
        // The result of delete is ignored, so files that cannot be removed are left in place
        // without notice.
        file.delete();
      }
    } catch (Exception e) {
      Timber.e(e);
    }
  }

}
