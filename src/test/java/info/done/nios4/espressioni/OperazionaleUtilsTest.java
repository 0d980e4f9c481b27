/*
 * Runs OperazionaleUtils.resolveExpressions over a four-field record where totale is computed as
 * prezzo*quantita. A modifier links totale to the text held in sconto. The helper returns the
 * stored totale, so each case checks how that text changes the base of 50 * 2 = 100.
 */
package info.done.nios4.espressioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.done.nios4.editing.Modificatore;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A calculated field, and the modifier text of another field applied to its result.
 */
@RunWith(RobolectricTestRunner.class)
public class OperazionaleUtilsTest {

  /**
   * A new map for every call, so only sconto's text differs between cases.
   */
  private static Map<String, SynconeCampo> record(String sconto) {
    Map<String, SynconeCampo> fields = new HashMap<>();
    fields.put("prezzo", new SynconeCampo("prezzo", 10, 50.0, null, "r1"));
    fields.put("quantita", new SynconeCampo("quantita", 10, 2.0, null, "r1"));
    fields.put("sconto", new SynconeCampo("sconto", 0, sconto, null, "r1"));
    fields.put("totale", new SynconeCampo("totale", 10, 0.0, null, "r1"));
    return fields;
  }

  private static double totale(String sconto) {
    Map<String, SynconeCampo> fields = record(sconto);
    ListOrderedMap<String, Modificatore> modifiers = new ListOrderedMap<>();
    // The key is the field whose result is changed, totale. The argument names the field whose
    // text holds the terms, sconto.
    modifiers.put("totale", new Modificatore("sconto"));
    // The returned set names the fields that got a computed value, and totale has to be one of
    // them.
    Set<String> keys = OperazionaleUtils.resolveExpressions(
        Collections.singletonList(new SynconeTable.Espressione("[totale]", "[prezzo]*[quantita]")),
        fields, null, true, modifiers);
    assertTrue(keys.contains("totale"));
    return SynconeCampo.objToDouble(fields.get("totale").getObj());
  }

  @Test
  public void calculatedFieldTakesItsModifier() {
    // 100 less 10% is 90.
    assertEquals(90.0, totale("-10%"), 1e-9);
  }

  @Test
  public void modifierTerms() {
    assertEquals(100.0, totale(""), 1e-9);           // no modifier text: the result stays
    assertEquals(95.0, totale("-5"), 1e-9);          // a plain number is an amount
    // 100 less 10% is 90, then 5% of 90 is taken off, giving 85.5 rather than 85.
    assertEquals(85.5, totale("-10% -5%"), 1e-9);    // percentages apply one after the other
    // Terms apply left to right: +10% gives 110, then *2 gives 220.
    assertEquals(220.0, totale("+10%*2"), 1e-9);
    // "2,5" is read as 2.5, so 100 / 2.5 = 40.
    assertEquals(40.0, totale("/2,5"), 1e-9);        // decimal comma
  }
}
