/* Stand-in for the host platform's factory of client actions: a builder of list row styles. */
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {

    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
