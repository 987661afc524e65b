/* Stand-in for the host platform's event of a spreadsheet control: its source is the control, with the data the client posted. */
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {

    public SpreadEvent(Spread source) {
        super(source);
    }

    public SpreadPostDataInfo getPostData() {
        return ((Spread) getSource()).getPostDataInfo();
    }
}
