/*
 * Holds the name of the field whose text modifies a computed value. risolvi parses that text into
 * terms and applies them to the value from left to right.
 */
package info.done.nios4.editing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Modificatore di un campo calcolato: il testo di un altro campo (per esempio "-10%", "+5",
 * "*2", "-10%-5%") viene applicato in sequenza al valore numerico calcolato.
 */
public class Modificatore {

  /**
   * Un termine: operatore facoltativo (+ - * x /), numero (virgola o punto decimale), "%" facoltativo.
   */
  private static final Pattern TERMINE = Pattern.compile("([+\\-*x/]?)\\s*(\\d+(?:[.,]\\d+)?)\\s*(%?)", Pattern.CASE_INSENSITIVE);

  /**
   * Name of the field holding the modifier text, not the text itself.
   */
  private final String campoModificatore;

  public Modificatore(String campoModificatore) {
    this.campoModificatore = campoModificatore;
  }

  /**
   * Nome del campo il cui testo descrive la modifica
   */
  public String getCampoModificatore() {
    return campoModificatore;
  }

  /**
   * Applica la descrizione al valore; un testo vuoto o senza termini lascia il valore invariato.
   * Con "%" un termine vale in percentuale del valore corrente ("-10%" toglie il 10%).
   */
  public static Object risolvi(double value, String descr) {
    // Each term updates the running result, so order matters. From 200, "-10%-5" gives 200 × 0.9 =
    // 180, then 180 − 5 = 175.
    double risultato = value;
    Matcher m = TERMINE.matcher(StringUtils.defaultString(descr));
    while (m.find()) {
      // A missing operator acts as +. Lowercasing lets "X" act like "x", which multiplies, so "X2"
      // doubles the value.
      String op = m.group(1).toLowerCase();
      double n = Double.parseDouble(m.group(2).replace(',', '.'));
      boolean percento = !m.group(3).isEmpty();
      switch (op) {
        case "*":
        case "x":
          // With % the number is read as n/100, so "*50%" halves the value and "/50%" doubles it.
          risultato = percento ? risultato * n / 100.0 : risultato * n;
          break;
        case "/":
          // A zero divisor leaves the result unchanged instead of producing infinity.
          if (n != 0) risultato = percento ? risultato / (n / 100.0) : risultato / n;
          break;
        case "-":
          risultato = percento ? risultato * (1 - n / 100.0) : risultato - n;
          break;
        default:
          risultato = percento ? risultato * (1 + n / 100.0) : risultato + n;
          break;
      }
    }
    // The result is boxed as a Double even when it is whole, for example 175.0.
    return Double.valueOf(risultato);
  }

}
