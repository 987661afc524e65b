/* Stand-in for the host platform's operation of a form: its key, its name, the view it runs on and its options. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private final String operateKey;
    private final IFormView view;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The operation's name as the form's entity declares it, else its key. */
    public LocaleString getOperateName() {
        return new LocaleString(EntityMetadataCache.getDataEntityOperations(view.getFormShowParameter().getFormId()).stream()
                .filter(operation -> operateKey.equals(operation.get("key"))).map(operation -> operation.get("name").toString())
                .findFirst().orElse(operateKey));
    }
}
