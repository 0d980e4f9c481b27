/*
 * Wraps commons-io filename parsing so that missing parts become empty strings. It also sanitizes
 * filenames by replacing forbidden characters and capping the length at 245, keeping a short
 * extension when it truncates.
 */
package info.done.nios4.utils.io;

import org.apache.commons.lang3.StringUtils;

public final class FilenameUtils {

  protected static final int MAX_FILENAME_LENGTH_WITHOUT_EXTENSION = 245;

  public static String getExtension(String filename) {
    return StringUtils.defaultIfBlank(org.apache.commons.io.FilenameUtils.getExtension(filename), "");
  }

  public static String getBaseName(String filename) {
    return StringUtils.defaultIfBlank(org.apache.commons.io.FilenameUtils.getBaseName(filename), "");
  }

  public static String sanitizeFilename(String filename) {
    return sanitizeFilename(filename, "-");
  }

  public static String sanitizeFilename(String filename, String replacement) {
    // The replacement is sanitized too and stripped of '$', which removes the backslashes and
    // dollar signs that replaceAll would read as escapes or group references. With the default,
    // "a//b?.pdf" becomes "a-b-.pdf", because each run of forbidden characters collapses into one
    // replacement.
    filename = sanitizeFilenameWithoutCheckingReplacement(filename, sanitizeFilenameWithoutCheckingReplacement(replacement, "-").replaceAll("\\$", ""));

    if (filename.length() > MAX_FILENAME_LENGTH_WITHOUT_EXTENSION) {
      String extension = getExtension(filename);

      // Only extensions of 1 to 10 characters are kept. A 300-character name ending in ".pdf"
      // keeps 241 base characters plus ".pdf", 245 in total; any other name is cut to its first
      // 245 characters.
      if (StringUtils.isNotBlank(extension) && extension.length() <= 10) {
        filename = getBaseName(filename).substring(0, MAX_FILENAME_LENGTH_WITHOUT_EXTENSION - 1 - extension.length()) + "." + extension;
      } else {
        filename = filename.substring(0, MAX_FILENAME_LENGTH_WITHOUT_EXTENSION);
      }
    }

    return filename;
  }

  // we don't want to replace spaces. If they want spaces, let them have them.
  private static String sanitizeFilenameWithoutCheckingReplacement(String filename, String replacement) {
    // Matches pipe, slash, backslash, ?, *, <, >, both quote marks, colon, plus, square brackets,
    // carriage return, newline and tab.
    return filename.replaceAll("[\\|/\\\\?*<>\"':+\\[\\]\\r\\n\\t]+", replacement);
  }

}
