/*
 * Finds the table name after the first FROM in a SQL string.
 */
package info.done.nios4.utils.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SQLUtils {

  /**
   * Allows one opening quote, backtick or bracket before the name, and takes letters, digits and
   * underscores only.
   */
  private static final Pattern FROM = Pattern.compile("\\bFROM\\s+[`\"\\[]?([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);

  /**
   * Nome della (prima) tabella di una SELECT, dopo FROM
   *
   * @return null se non si riesce a ricavarlo
   */
  public static String getNomeTabellaFromSelectSQL(String sql) {
    if (sql == null) return null;
    Matcher m = FROM.matcher(sql);
    // Example: "SELECT * FROM `clienti` WHERE x" gives "clienti"; in "main.t" only "main" is
    // taken, and a subquery's FROM counts if it comes first.
    return m.find() ? m.group(1) : null;
  }

}
