/*
 * Stand-in for the host platform's formula edit helper: text goes in at the cursor of an
 * expression field. The cursor is kept in the page cache with the text it stands in; when the
 * text has changed since, the cursor is at its end.
 */
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    public static void insertExpression(IFormView view, String ctrlKey, String exprField, String text) {
        String expression = expression(view, exprField);
        int cursor = cursor(view, exprField, expression);
        view.getModel().setValue(exprField, expression.substring(0, cursor) + text + expression.substring(cursor));
        setCursorIndex(view, exprField, cursor + text.length());
    }

    public static void backSpaceExpression(IFormView view, String ctrlKey, String exprField) {
        String expression = expression(view, exprField);
        int cursor = cursor(view, exprField, expression);
        if (cursor > 0) {
            view.getModel().setValue(exprField, expression.substring(0, cursor - 1) + expression.substring(cursor));
            setCursorIndex(view, exprField, cursor - 1);
        }
    }

    public static void setCursorIndex(IFormView view, String exprField, int index) {
        view.getPageCache().put(exprField + "_cursor", String.valueOf(index));
        view.getPageCache().put(exprField + "_cursortext", expression(view, exprField));
    }

    private static String expression(IFormView view, String exprField) {
        Object value = view.getModel().getValue(exprField);
        return value == null ? "" : value.toString();
    }

    private static int cursor(IFormView view, String exprField, String expression) {
        String cursor = view.getPageCache().get(exprField + "_cursor");
        return cursor == null || !expression.equals(view.getPageCache().get(exprField + "_cursortext"))
                ? expression.length() : Math.min(Integer.parseInt(cursor), expression.length());
    }
}
