/* Stand-in for the host platform's list of formula functions: the ones the formula engine stand-in computes. */
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.List;

public class FunctionTypes {

    private final List<String> names = Arrays.asList("if", "sum", "avg", "min", "max", "count");

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes functionTypes) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        functionTypes.names.forEach(name -> xml.append("<FunctionType Id=\"").append(name).append("\"/>"));
        return xml.append("</FunctionTypes>").toString();
    }
}
