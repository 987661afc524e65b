/* Stand-in for the host platform's operation that a form view runs. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    /** The operation's type: the stand-in's operations are of the type their key names. */
    public String getType() {
        return getOperateKey();
    }
}
