/*
 * Computes expressions with Operazionale.build and computeResult, passing an empty constants map
 * and the values map as the source. Each test fills values with the tokens its expression names,
 * written as [field], {parent} or $constant, then asserts the number or a null result. JUnit makes
 * a new test instance for each method, so values starts empty every time.
 */
package info.done.nios4.espressioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import info.done.syncone.SynconeUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calculated fields as OperazionaleUtils computes them: build(expression, constants, source)
 * then computeResult().
 */
@RunWith(RobolectricTestRunner.class)
public class OperazionaleTest {

    /**
     * Keys are tokens exactly as written in the expression, with brackets or the $ prefix
     * included.
     */
    private final Map<String, Object> values = new HashMap<>();

    private Number compute(String expression) {
        // A token missing from the map gets null from values::get.
        return Operazionale.build(expression, Collections.emptyMap(), values::get).computeResult();
    }

    @Test
    public void fieldsParentsConstantsAndFunctions() {
        values.put("[qty]", 3L);
        values.put("{discount}", 0.5);
        values.put("$vat", "22,0");
        values.put("[done]", true);
        // 3 * 10 * 0.5 = 15. The text "22,0" is read as 22, with a decimal comma. true counts as
        // 1. Total 38.
        assertEquals(3 * 10 * 0.5 + 22 + 1, compute("[qty] * 10 * {discount} + $vat + [done]").doubleValue(), 1e-9);
        // IF takes condition ? then : else. qty is 3, and 3 > 2 gives 7.
        assertEquals(7.0, compute("IF([qty] > 2 ? 7 : 9)").doubleValue(), 1e-9);
        assertEquals(9.0, compute("IF([qty] > 5 ? 7 : 9)").doubleValue(), 1e-9);
        // The arguments are added, and a field may be one of them: 1 + 2 + 3 = 6.
        assertEquals(6.0, compute("SUM(1, 2, [qty])").doubleValue(), 1e-9);
        // ROO rounds to two decimals: 2.345 becomes 2.35.
        assertEquals(2.35, compute("ROO(2.345)").doubleValue(), 1e-9);
        assertNull("an unknown field fails the whole expression", compute("[missing] + 1"));
    }

    @Test
    public void dateIntervals() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 10, 12, 0, 0);
        values.put("[end]", SynconeUtils.getTidFromDate(c.getTime()));
        c.set(2024, Calendar.JANUARY, 8, 0, 0, 0);
        values.put("[start]", SynconeUtils.getTidFromDate(c.getTime()));
        // end minus start is 2 days and 12 hours, which is 2.5 days or 60 hours. The colon
        // separates the two dates.
        assertEquals(2.5, compute("DAYS([end]:[start])").doubleValue(), 1e-6);
        assertEquals(60.0, compute("HOURS([end]:[start])").doubleValue(), 1e-6);
    }

    @Test
    public void percentages() {
        assertEquals(0.1, compute("10%").doubleValue(), 1e-9);
        // 10% is 0.1, so 100 * 10% = 10.
        assertEquals(10.0, compute("100*10%").doubleValue(), 1e-9);
    }

    @Test
    public void nestedAndSelfReferencingFields() {
        // A text value that is itself an expression is computed in turn: [net] is 4.0 * 2 = 8.
        values.put("[net]", "[price] * [qty]");
        values.put("[price]", 4.0);
        values.put("[qty]", 2L);
        assertEquals(8.0, compute("[net]").doubleValue(), 1e-9);
        values.put("[a]", "[b] + 1");
        // a and b refer to each other. The cycle makes the result null instead of recursing
        // without end.
        values.put("[b]", "[a] * 2");
        assertNull("a field that refers to itself has no value", compute("[a]"));
        values.put("[self]", "[self] + 1");
        assertNull(compute("[self]"));
    }
}
