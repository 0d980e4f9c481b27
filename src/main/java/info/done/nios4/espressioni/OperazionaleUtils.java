/*
 * Evaluates a table's computed-field formulas in list order, writes each result into its field and
 * returns the keys of the fields written. A formula's target is its key with the marks removed,
 * and formulas whose target is missing from fields are skipped. Numeric fields get computeResult
 * and other fields the resolved text; a null result is logged and still stored. With
 * enableBrackets, current field values are passed as "[key]" constants, which take precedence over
 * the DataSource, and are refreshed after each formula so later formulas see earlier results.
 */
package info.done.nios4.espressioni;

import info.done.nios4.editing.Modificatore;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public final class OperazionaleUtils {

    /**
     * Defaults enableBrackets to false and modifiers to null, so every value comes from ds.
     */
    public static Set<String> resolveExpressions(List<SynconeTable.Espressione> expressions, Map<String, SynconeCampo> fields, Operazionale.DataSource ds) {
        return resolveExpressions(expressions, fields, ds, false);
    }

    public static Set<String> resolveExpressions(List<SynconeTable.Espressione> expressions, Map<String, SynconeCampo> fields, Operazionale.DataSource ds, boolean enableBrackets) {
        return resolveExpressions(expressions, fields, ds, enableBrackets, null);
    }

    public static Set<String> resolveExpressions(List<SynconeTable.Espressione> expressions, Map<String, SynconeCampo> fields, Operazionale.DataSource ds, boolean enableBrackets, ListOrderedMap<String, Modificatore> modifiers) {
        Set<String> keys = new HashSet<>();
        if (!expressions.isEmpty()) {

            Map<String, Object> constants = null;

            if (enableBrackets) {
                constants = new HashMap<>();
                for (String key : fields.keySet()) {
                    constants.put("[" + key + "]", fields.get(key).getObj());
                }
            }

            for (SynconeTable.Espressione espressione : expressions) {
                String key = Operazionale.nomeCampoInChiaveEspressione(espressione.getKey());

                SynconeCampo newCampo = fields.get(key);
                if (newCampo != null) {

                    Operazionale expr = Operazionale.build(espressione.getExp(), constants, ds);
                    Object result;
                    if (SynconeCampo.isNumber(newCampo.getTipoCampo())) {
                        result = expr.computeResult();
                    }
                    else {
                        result = expr.resolvedExpression();
                    }

                    if (result == null) {
                        Timber.w("ERRORE CALCOLO ESPRESSIONE: %s := %s", espressione.getKey(), espressione.getExp());
                    }

                    // script_skip is set before each setObj, including the modifier's second
                    // write.
                    newCampo.getUserInfo().put("script_skip", true);
                    newCampo.setObj(result);

                    // The modifier applies only when the field named by getCampoModificatore
                    // exists; the result as a double and that field's value as text go to
                    // Modificatore.risolvi, whose output replaces the stored result.
                    if (modifiers != null && modifiers.containsKey(key)) {
                        Modificatore modificatore = modifiers.get(key);
                        if (fields.containsKey(modificatore.getCampoModificatore())) {
                            double value = SynconeCampo.objToDouble(newCampo.getObj());
                            String descr = Objects.toString(fields.get(modificatore.getCampoModificatore()).getObj(), null);
                            Timber.v("MODIFICATORE: %s := %.2f %s", key, value, StringUtils.defaultIfBlank(descr, "(empty)"));
                            result = Modificatore.risolvi(value, descr);

                            newCampo.getUserInfo().put("script_skip", true);
                            newCampo.setObj(result);
                        }
                    }

                    if (enableBrackets) {
                        // Refreshes the constant so that later formulas in the list read this new
                        // value, modified or not.
                        constants.put("[" + key + "]", newCampo.getObj());
                    }

                    keys.add(key);
                }
            }
        }
        return keys;
    }

}
