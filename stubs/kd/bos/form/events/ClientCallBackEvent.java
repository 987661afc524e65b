/* Stand-in for the host platform's event of a client call-back coming back. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ClientCallBackEvent extends EventObject {

    private final String name;
    private final Map<String, Object> param;

    public ClientCallBackEvent(Object source, String name) {
        this(source, name, null);
    }

    public ClientCallBackEvent(Object source, String name, Map<String, Object> param) {
        super(source);
        this.name = name;
        this.param = param == null ? new HashMap<>() : param;
    }

    /** What the client sent back with it. */
    public Map<String, Object> getParam() {
        return param;
    }

    public String getName() {
        return name;
    }
}
