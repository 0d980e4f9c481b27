/*
 * Evaluates arithmetic formulas that use marked variables ($name, [name], {name}) and the
 * functions IF, SUM, ROO, DAYS and HOURS, and also fills the same markers into plain text
 * templates. build normalizes the text once and keeps it as the original. Each call to
 * resolvedExpression restarts from that original, substitutes variables from the constants map and
 * then from the DataSource, and replaces each function call with its number; computeResult then
 * hands that text to EvalEx. Function arguments and string-valued variables are evaluated by
 * nested instances that share the same constants and DataSource, together with a set of variables
 * under expansion that stops a value from referring back to itself.
 */
package info.done.nios4.espressioni;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.udojava.evalex.Expression;

import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeUtils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class Operazionale {

    /**
     * Keys of the map returned by expressionFieldsNames, holding the names written with brackets,
     * braces and a dollar sign respectively.
     */
    public static final String K_LOCAL = "local";
    public static final String K_PARENT = "parent";
    public static final String K_CONSTANT = "constant";

    /**
     * Supplies values for marked variables that the constants map lacks; the variable is passed
     * with its marks, e.g. "[total]". During evaluation a String is evaluated as a sub-formula, a
     * Number is used directly, a Boolean becomes 1 or 0 and an array is joined with commas; null
     * or any other type makes resolution fail.
     */
    public interface DataSource {
        Object valueForVariable(String variable);
    }
    /**
     * Working text: resolvedExpression rewrites it in place and computeResult reads it right
     * afterwards, so its content depends on the last resolution.
     */
    private String expression = "";
    /**
     * Normalized text from build; every resolution starts again from it, so repeated calls do not
     * compound substitutions.
     */
    private String originalExpression = "";
    private Operazionale.DataSource dataSource = null;
    /**
     * Consulted before the DataSource, keyed by the marked variable text such as "[key]".
     */
    private Map<String, Object> constants = new HashMap<>();
    /**
     * Variables being expanded by enclosing instances; meeting one of them again makes
     * substitution fail, which ends a cycle where a string value refers back to itself.
     */
    private Set<String> invalidatingVariables = new HashSet<>();

    private Operazionale() {
    }

    public static Operazionale build(String expression, Map<String, Object> constants, Operazionale.DataSource dataSource) {
        Operazionale expr = new Operazionale();
        expr.dataSource = dataSource;
        // The caller's constants are copied into this instance's own map.
        if (constants != null) {
            expr.constants.putAll(constants);
        }

        // Spaces are removed before percent rewriting, so "50 %" becomes "50/100", and no other
        // step has to handle whitespace.
        expr.expression = StringUtils.defaultIfEmpty(expression, "").replace(" ", "");
        expr.replacePercents();
        expr.originalExpression = expr.expression;

        return expr;
    }

    /**
     * Returns the value as a Double, or null when resolution fails or EvalEx throws; DECIMAL64
     * keeps 16 significant digits during evaluation.
     */
    public Number computeResult() {
        if (StringUtils.isBlank(resolvedExpression())) {
            return null;
        }

        try {
            // Reads this.expression, which resolvedExpression has just replaced with the resolved
            // text.
            BigDecimal result = new Expression(this.expression, MathContext.DECIMAL64).eval();
            return result.doubleValue();
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Returns the text with variables and top-level function calls replaced by numbers, or null if
     * a variable cannot be resolved, a function call fails or any exception is thrown on the way.
     */
    public String resolvedExpression() {
        this.expression = this.originalExpression;
        try {
            if (this.replaceVariablesAndConstants() && this.resolveFunctions()) {
                return this.expression;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites each percent sign as a division by 100, keeping the digits, dots and asterisks
     * before it: "2*15%" becomes "2*15/100" and "12.5%" becomes "12.5/100".
     */
    private void replacePercents() {
        Pattern pattern = Pattern.compile("([0123456789.*]*)%");
        Matcher matcher = pattern.matcher(this.expression);
        this.expression = matcher.replaceAll("$1/100");
    }

    /**
     * Fails both when a variable is unresolved, giving null, and when the result is blank.
     */
    private boolean replaceVariablesAndConstants() {
        this.expression = this.stringByReplacingVariablesAndConstantsInString(this.expression);
        return StringUtils.isNotBlank(this.expression);
    }

    // Replaces each call to IF, SUM, ROO, DAYS or HOURS with its computed value
    private boolean resolveFunctions() {
        // Only top-level calls are evaluated here; calls nested in their arguments are resolved by
        // the instance each function builds. Any other name followed by "(" or an unbalanced
        // parenthesis fails the whole resolution. Example: "2*SUM(1,2)" finds SUM at 2, its "(" at
        // 5 and the closing ")" at 9, passes "1,2" and rebuilds the text as "2*3.0".
        String str = this.expression;
        Pattern pattern = Pattern.compile("[a-zA-Z]+\\(");
        Matcher matcher = pattern.matcher(str);

        int pos = 0;
        int next = 0;
        String newExpression = "";
        while (matcher.find()) {

            // Skips matches inside a call already replaced, such as an IF inside a SUM's
            // arguments.
            if (matcher.start() < pos) {
                continue;
            }

            String functionName = matcher.group();
            int prefixLength = functionName.indexOf("(");
            functionName = functionName.substring(0, prefixLength);

            // find the matching closing parenthesis
            int start = matcher.start() + prefixLength;
            int end = 0;
            int level = 0;
            int pos2 = start;
            // Counts depth from the opening parenthesis and stops one past the character that
            // brings it back to zero, or at the end of the text with depth still positive, which
            // leaves level non-zero and fails the call.
            do {
                char ch = str.charAt(pos2);
                if (ch == '(') {
                    level++;
                } else if (ch == ')') {
                    level--;
                }
                pos2++;
                if (pos2 < str.length() && level > 0) {
                    continue;
                }
                end = pos2;
                break;
            } while (end == 0);

            Number result = null;
            if (level == 0) {
                // Arguments run from just after the opening parenthesis to just before the closing
                // one.
                String prms = str.substring(start + 1, end - 1);
                if (functionName.equalsIgnoreCase("IF")) {
                    result = functionIF(prms);
                } else if (functionName.equalsIgnoreCase("SUM")) {
                    result = functionSUM(prms);
                } else if (functionName.equalsIgnoreCase("ROO")) {
                    result = functionROO(prms);
                }  else if (functionName.equalsIgnoreCase("DAYS")) {
                    result = functionDAYS(prms);
                }  else if (functionName.equalsIgnoreCase("HOURS")) {
                    result = functionHOURS(prms);
                }

            }

            // Unknown names, unbalanced parentheses and failing functions all end resolution here.
            if (result == null) {
                return false;
            }

            // Copies the text between the previous call and this one, followed by the formatted
            // result.
            newExpression += str.substring(pos, matcher.start());

            newExpression += formatNumberForExpression(result);
            pos = end;
            next = pos;
        }

        // Appends what follows the last call; with no calls the text stays unchanged.
        newExpression += str.substring(next);
        this.expression = newExpression;

        return true;
    }


    // Returns null when a variable cannot be resolved
    private String stringByReplacingVariablesAndConstantsInString(String str) {


        // Matches a dollar sign, bracket or brace followed by letters, digits, underscores, dots
        // or hashes, ending at a closing bracket or brace or at a word boundary, e.g. "[qty]",
        // "{price}" or "$vat".
        Pattern pattern = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
        Matcher matcher = pattern.matcher(str);

        int next = 0;
        String newExpression = "";
        while (matcher.find()) {
            Number number = null;
            String object = null;
            String variable = matcher.group();
            Object value = null;

            // A variable already being expanded by an enclosing instance keeps a null value, so
            // the method returns null instead of recursing without end.
            if (!this.invalidatingVariables.contains(variable)) {

                value = this.constants.get(variable);
                if (value == null && this.dataSource != null) {
                    value = this.dataSource.valueForVariable(variable);
                    // Dollar variables from the DataSource are read as numbers and accept a comma
                    // decimal separator, so "3,5" becomes 3.5; being numbers, they are never
                    // evaluated as formulas.
                    if (variable.startsWith("$")) {
                        if (value != null && value instanceof String) {
                            value = StringUtils.replace((String)value, ",", ".");
                        }
                        value = SynconeCampo.objToDouble(value);
                    }
                }

                // A string value is itself a formula, evaluated with the same constants and
                // DataSource; this variable is added to the in-expansion set, so a formula that
                // reaches it again fails.
                if (value instanceof String) {
                    Operazionale expr = Operazionale.build((String)value, this.constants, this.dataSource);
                    expr.invalidatingVariables.addAll(this.invalidatingVariables);
                    expr.invalidatingVariables.add(variable);
                    number = expr.computeResult();
                } else if (value instanceof Number) {
                    number = (Number)value;
                } else if (value instanceof Boolean) {
                    number = (Boolean)value ? 1L : 0L;
                } else if (value != null && value.getClass().isArray()) {
                    int n = Array.getLength(value);
                    Object[] items = new Object[n];
                    for (int i = 0; i < n; i++) {
                        items[i] = Array.get(value, i);
                    }
                    object = StringUtils.join(items, ",");
                }
            }

            if (number != null) {
                newExpression += str.substring(next, matcher.start());
                newExpression += formatNumberForExpression(number);
                next = matcher.end();
            } else if (object != null) {
                newExpression += str.substring(next, matcher.start());
                newExpression += object;
                next = matcher.end();
            } else {
                return null;
            }
        }

        newExpression += str.substring(next);

        return newExpression;
    }

    /**
     * Adds comma-separated arguments by turning each comma into a plus, so "1,2,3" becomes "1+2+3"
     * and gives 6.0. Empty arguments give 0.0, and DECIMAL32 keeps only 7 significant digits.
     */
    private Number functionSUM(String str) {
        Operazionale expr = Operazionale.build(str, this.constants, this.dataSource);
        String prms = expr.resolvedExpression();
        if (StringUtils.isBlank(prms)) {
            return 0.0;
        }
        try {
            prms = prms.replace(",", "+");
            BigDecimal result = new Expression(prms, MathContext.DECIMAL32).eval();
            return result.doubleValue();
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Rounds its argument to two decimals via Math.round on the value times 100: 1.236 becomes
     * 123.6, rounds to 124 and returns 1.24. Empty arguments or an evaluation error return null.
     */
    private Number functionROO(String str) {
        Operazionale expr = Operazionale.build(str, this.constants, this.dataSource);
        String prms = expr.resolvedExpression();
        if (StringUtils.isBlank(prms)) {
            return null;
        }

        try {
            BigDecimal result = new Expression(prms, MathContext.DECIMAL32).eval();
            double value = result.doubleValue() * 100;
            value = Math.round(value) / 100.0;
            return value;
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    // Syntax: condition?valueIfTrue:valueIfFalse
    private Number functionIF(String str) {
        // The whole argument is resolved first, so nested function calls are already numbers
        // before the split on "?" and ":". The text must split into exactly one condition and two
        // branches; StringUtils.split drops empty pieces, so "a?:b" fails.
        Operazionale expr = Operazionale.build(str, this.constants, this.dataSource);
        String prms = expr.resolvedExpression();

        if (StringUtils.isBlank(prms)) {
            return null;
        }

        String[] components = StringUtils.split(prms, "?");
        if (components.length != 2) {
            return null;
        }

        String[] branches = StringUtils.split(components[1], ":");
        if (branches.length != 2) {
            return null;
        }

        String resolvedCondition = components[0];
        expr = Operazionale.build(resolvedCondition, this.constants, this.dataSource);
        if (StringUtils.isBlank(expr.resolvedExpression())) {
            return null;
        }

        try {
            // Evaluates the already resolved condition; any magnitude above 0.000001 counts as
            // true, so "5>3?10:20" picks "10" and "0?10:20" picks "20".
            BigDecimal result = new Expression(resolvedCondition, MathContext.DECIMAL64).eval();
            String finalExpression = Math.abs(result.doubleValue()) > 0.000001 ? branches[0] : branches[1];
            // The chosen branch is evaluated in a fresh instance, and a failure there returns
            // null.
            expr = Operazionale.build(finalExpression, this.constants, this.dataSource);
            return expr.computeResult();
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    private Number functionDAYS(String str) {
        return functionDateInterval(str, TimeUnit.DAYS);
    }

    private Number functionHOURS(String str) {
        return functionDateInterval(str, TimeUnit.HOURS);
    }

    /**
     * Takes "first:second", reads both as numbers truncated to long, and returns first minus
     * second in the given unit, so a later first date gives a positive result. Either value 0
     * yields 0.0 and unparsable values yield null; other exceptions reach the enclosing
     * resolvedExpression, which returns null.
     */
    private Number functionDateInterval(String str, TimeUnit interval) {
        Operazionale expr = Operazionale.build(str, this.constants, this.dataSource);
        String prms = expr.resolvedExpression();

        if (StringUtils.isBlank(prms)) {
            return null;
        }

        String[] components = StringUtils.split(prms, ":");
        if (components.length != 2) {
            return null;
        }

        long date1 = 0;
        long date2 = 0;
        double diff = 0;
        Date d1;
        Date d2;
        try {
            date1 = Double.valueOf(components[0]).longValue();
            date2 = Double.valueOf(components[1]).longValue();
            if (date1 == 0 || date2 == 0) {
                return 0.0;
            }

            d1 = SynconeUtils.getDateFromTid(date1);
            d2 = SynconeUtils.getDateFromTid(date2);

            // The difference is in milliseconds and keeps its fraction when converted: 36 hours
            // gives 1.5 for DAYS.
            diff = d1.getTime() - d2.getTime();
            diff = convertTimeUnit(diff, TimeUnit.MILLISECONDS, interval);

        } catch (NumberFormatException e) {
            return null;
        }

        return diff;
    }

    /**
     * Collects the marked variables with their marks, e.g. "[a]+$b" gives "[a]" and "$b"; null
     * gives an empty set.
     */
    public static Set<String> variablesInExpression(String str) {

        Set<String> set = new HashSet<>();

        if (str == null) {
            return set;
        }

        Pattern pattern = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            String variable = matcher.group();
            set.add(variable);
        }

        return set;
    }

    /**
     * Groups variable names without their marks by kind: $ into K_CONSTANT, braces into K_PARENT
     * and brackets into K_LOCAL, so "[qty]*{price}" gives local qty and parent price. Null input
     * returns the three keys with empty sets.
     */
    public static Map<String, Set<String>> expressionFieldsNames(String str) {

        Set<String> local = new HashSet<>();
        Set<String> parent = new HashSet<>();
        Set<String> constant = new HashSet<>();

        if (str == null) {
            Map<String, Set<String>> result = new HashMap<>();
            result.put(K_LOCAL, local);
            result.put(K_PARENT, parent);
            result.put(K_CONSTANT, constant);
            return result;
        }

        Pattern pattern = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            String variable = matcher.group();
            char c = variable.charAt(0);
            switch (c) {
                case '$':
                    constant.add(variable.substring(1));
                    break;

                case '{':
                    parent.add(variable.substring(1, variable.length() - 1));
                    break;

                case '[':
                    local.add(variable.substring(1, variable.length() - 1));
                    break;
            }

        }
        Map<String, Set<String>> result = new HashMap<>();
        result.put(K_LOCAL, local);
        result.put(K_PARENT, parent);
        result.put(K_CONSTANT, constant);
        return result;
    }

    /**
     * Defaults sqlEscaped and escape to false.
     */
    public static String stringByReplacingVariableDescription(Context context, String str, ContentValues values, Operazionale.DataSource ds, Map<String, Map<String, Object>> descrs) {
        return stringByReplacingVariableDescription(context, str, values, ds, descrs, false);
    }

    public static String stringByReplacingVariableDescription(Context context, String str, ContentValues values, Operazionale.DataSource ds, Map<String, Map<String, Object>> descrs, boolean sqlEscaped) {
        return stringByReplacingVariableDescription(context, str, values, ds, descrs, sqlEscaped, false);
    }

    /**
     * Fills a text template instead of computing: each marked variable becomes its value, taken
     * from values, then from ds, or the empty string. When descrs has a descriptor for the
     * unmarked name, the value is rendered through SynconeCampoView with its fieldtype (0 if
     * absent), param and style. With sqlEscaped, each inserted piece becomes a quoted SQL literal.
     * A null template returns an empty string.
     */
    public static String stringByReplacingVariableDescription(Context context, String str, ContentValues values, Operazionale.DataSource ds, Map<String, Map<String, Object>> descrs, boolean sqlEscaped, boolean escape) {
        if (str == null) {
            return "";
        }

        Map<String, Object> clone = null;
        if (values != null) {
            clone = new HashMap<>(values.size());
            for (String key : values.keySet()) {
                Object value = values.get(key);
                // Keys without a mark are treated as local fields, so "qty" is stored as "[qty]"
                // to match the token found in the template.
                char c = key.charAt(0);
                switch (c) {
                    case '$':
                    case '{':
                    case '[':
                        clone.put(key, value);
                        break;

                    default:
                        clone.put("[" + key + "]", value);
                }
            }
        }

        StringBuilder result = new StringBuilder("");
        Pattern pattern = Pattern.compile("[$\\[{][a-zA-Z0-9_.#]+(?:[}\\]]|\\b)");
        Matcher matcher = pattern.matcher(str);
        int next = 0;
        while (matcher.find()) {
            String variable = matcher.group();
            Object obj = null;
            if (clone != null) {
                obj = clone.get(variable);
            }
            if (obj == null && ds != null) {
                obj = ds.valueForVariable(variable);
            }
            // Unknown variables become an empty string instead of failing, unlike during
            // evaluation.
            if (obj == null) {
                obj = "";
            }

            result.append(str.substring(next, matcher.start()));

            if (descrs == null) {
                if (sqlEscaped) {
                    obj = DatabaseUtils.sqlEscapeString(String.valueOf(obj));
                }
                result.append(obj);
            }
            else {
                Map<String, Object> fieldDescriptor = descrs.get(variableByRemovingMarksFromString(variable));
                if (fieldDescriptor != null) {
                    Integer fieldType = (Integer) fieldDescriptor.get("fieldtype");
                    String desc = SynconeCampoView.valueDescriptionForTipoCampo(context, fieldType == null ? 0 : fieldType, obj, (JSONObject) fieldDescriptor.get("param"), (JSONObject) fieldDescriptor.get("style"), escape);
                    if (sqlEscaped) {
                        desc = DatabaseUtils.sqlEscapeString(desc);
                    }
                    result.append(desc);
                }
                else {
                    if (sqlEscaped) {
                        obj = DatabaseUtils.sqlEscapeString(String.valueOf(obj));
                    }
                    result.append(obj);
                }
            }
            next = matcher.end();
        }

        result.append(str.substring(next));

        return result.toString();
    }

    public static String nomeCampoInChiaveEspressione(String key) {
        return variableByRemovingMarksFromString(key);
    }

    /**
     * Returns the name inside the marks: "$vat" gives "vat" and "[qty]" gives "qty". Unmarked text
     * comes back as is, and anything shorter than two characters gives an empty string.
     */
    private static String variableByRemovingMarksFromString(String string) {
        if (string == null || string.length() < 2) {
            return "";
        }
        char c = string.charAt(0);
        switch (c) {
            case '$':
                return string.substring(1);
            case '{':
            case '[':
                return StringUtils.substring(string, 1, -1);
            default:
                return string;
        }
    }

    /**
     * Avoids TimeUnit's truncation by dividing or multiplying by the whole ratio between the
     * units, relying on TimeUnit ordinals rising from nanoseconds to days; milliseconds to days
     * divides by 86400000.
     */
    private static double convertTimeUnit(double time, TimeUnit sourceUnit, TimeUnit destUnit) {

        if (sourceUnit.ordinal() < destUnit.ordinal()) {
            return time / sourceUnit.convert(1, destUnit);
        } else {
            return time * destUnit.convert(1, sourceUnit);
        }
    }

    /**
     * Writes numbers in a form EvalEx parses whatever the device locale: integers as plain digits
     * and doubles in Double's string form. Values above 9999999 use six fixed decimals because
     * Double's string form switches to exponent notation from 10^7, where 12345678.0 would print
     * as "1.2345678E7".
     */
    private static String formatNumberForExpression(Number number) {
        if (number == null) {
            return null;
        }
        if (number instanceof Long || number instanceof Integer) {
            return String.format(Locale.US, "%d", number.longValue());
        }

        double value = number.doubleValue();
        if (value > 9999999.0) {
            return String.format(Locale.US, "%.6f", value);
        }
        return String.format(Locale.US, "%s", value);
    }
}
