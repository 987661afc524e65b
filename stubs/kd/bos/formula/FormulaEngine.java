/*
 * Stand-in for the host platform's formula engine, handed on to commons-jexl3. Formulas are written
 * as the formula editor builds them: + - * / = <> < > <= >= and or, if(c, a, b), sum, avg, min,
 * max and count; a variable is a field key, dotted through references and entries (qty,
 * supplier.number, billentry.qty). An entry's field is a list of the rows' values, which the
 * aggregates take in.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {

    /** The functions of the formulas, the null namespace of the engine. */
    public static class Functions {

        public Object iif(boolean condition, Object then, Object otherwise) {
            return condition ? then : otherwise;
        }

        public BigDecimal sum(Object... values) {
            return numbers(values).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        public BigDecimal avg(Object... values) {
            List<BigDecimal> numbers = numbers(values);
            return numbers.isEmpty() ? BigDecimal.ZERO : sum(values).divide(BigDecimal.valueOf(numbers.size()), MathContext.DECIMAL128);
        }

        public BigDecimal min(Object... values) {
            List<BigDecimal> numbers = numbers(values);
            return numbers.isEmpty() ? null : Collections.min(numbers);
        }

        public BigDecimal max(Object... values) {
            List<BigDecimal> numbers = numbers(values);
            return numbers.isEmpty() ? null : Collections.max(numbers);
        }

        public int count(Object... values) {
            return flatten(values).size();
        }
    }

    private static final JexlEngine ENGINE = new JexlBuilder().namespaces(Collections.singletonMap(null, new Functions()))
            .permissions(JexlPermissions.UNRESTRICTED).strict(true).silent(false).debug(false).create();

    public static String[] extractVariables(String expression) {
        List<String> variables = new ArrayList<>();
        for (List<String> path : parse(expression).getVariables()) {
            variables.add(String.join(".", path));
        }
        return variables.toArray(new String[0]);
    }

    /** The formula's value with the variables given by their dotted names. */
    public static Object calculate(String expression, Map<String, Object> variables) {
        try {
            return parse(expression).execute(new MapContext(new HashMap<>(variables)));
        } catch (JexlException e) {
            throw new FormulaException(e.getMessage(), e);
        }
    }

    private static JexlScript parse(String expression) {
        String script = expression.replace("<>", "!=").replaceAll("(?<![<>=!])=(?!=)", "==").replaceAll("\\bif\\s*\\(", "iif(");
        try {
            return ENGINE.createScript(script);
        } catch (JexlException e) {
            throw new FormulaException(e.getMessage(), e);
        }
    }

    private static List<Object> flatten(Object[] values) {
        List<Object> flat = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Collection) {
                flat.addAll((Collection<?>) value);
            } else {
                flat.add(value);
            }
        }
        return flat;
    }

    private static List<BigDecimal> numbers(Object[] values) {
        List<BigDecimal> numbers = new ArrayList<>();
        for (Object value : flatten(values)) {
            if (value != null) {
                numbers.add(new BigDecimal(value.toString()));
            }
        }
        return numbers;
    }
}
