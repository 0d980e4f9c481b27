/*
 * Reports either the JVM default locale or the user's first preferred locale, as a
 * "language-COUNTRY" string or as the ISO 4217 currency code of that locale.
 */
package info.done.nios4.utils.locale;

import androidx.core.os.LocaleListCompat;

import java.util.Currency;
import java.util.Locale;

public final class LocaleUtils {

  public static Locale getDefaultLocale() {
    return Locale.getDefault();
  }

  public static Locale getFirstLocale() {
    LocaleListCompat localeList = LocaleListCompat.getDefault();

    // Falls back to the JVM default when the preference list is empty.
    if (!localeList.isEmpty()) {
      return localeList.get(0);
    }

    return getDefaultLocale();
  }

  public static String getDefaultLocaleCurrencyCode() {
    return getCurrencyCodeForLocale(getDefaultLocale());
  }

  public static String getDefaultLocaleAsString() {
    return getStringForLocale(getDefaultLocale());
  }

  public static String getFirstLocaleCurrencyCode() {
    return getCurrencyCodeForLocale(getFirstLocale());
  }

  public static String getFirstLocaleAsString() {
    return getStringForLocale(getFirstLocale());
  }

  private static String getCurrencyCodeForLocale(Locale locale) {
    try {
      // Currency.getInstance rejects locales without a supported country, such as language-only
      // ones; these fall back to euro.
      return Currency.getInstance(locale).getCurrencyCode();
    } catch (IllegalArgumentException e) {
      return "EUR";
    }
  }

  private static String getStringForLocale(Locale locale) {
    // Italian in Italy gives "it-IT"; a locale without a country leaves a trailing dash, as in
    // "en-".
    return locale.getLanguage() + "-" + locale.getCountry();
  }

}
