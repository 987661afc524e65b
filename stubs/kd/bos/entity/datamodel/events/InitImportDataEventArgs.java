/* Stand-in for the host platform's event before imported data fills a form. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class InitImportDataEventArgs extends EventObject {

    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
