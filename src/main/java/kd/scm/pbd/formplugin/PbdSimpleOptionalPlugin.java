/*
 * Dialog for editing an option item definition: a key alias, a name, a required flag and an entry
 * list of value/name pairs. On open, a PbdOptionalConfig passed as JSON in the 'OptionalConfig'
 * show parameter fills the header fields and adds one entry row per item. Without that parameter,
 * only the key alias is preset, from 'defaultOptionItemkeyalias'. After the 'ok' operation the
 * form contents are rebuilt into a PbdOptionalConfig object and returned to the parent, so the
 * incoming JSON and the returned object carry the same fields.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.card.model.PbdSimpleOptionalItem;

public class PbdSimpleOptionalPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String pbdSimpleCardOptionalConfigStr = (String) getView().getFormShowParameter().getCustomParam("OptionalConfig");
        if (StringUtils.isNotBlank(pbdSimpleCardOptionalConfigStr)) {
            PbdOptionalConfig pbdSimpleCardOptionalConfig = JSONObject.parseObject(pbdSimpleCardOptionalConfigStr, PbdOptionalConfig.class);
            getModel().setValue("optionitemkeyalias", pbdSimpleCardOptionalConfig.getOptionItemKeyAlias());
            getModel().setValue("optionitemname", pbdSimpleCardOptionalConfig.getOptionItemName());
            getModel().setValue("mustinput", pbdSimpleCardOptionalConfig.isMustInput());
            //添加分录行
            TableValueSetter tableValueSetter = new TableValueSetter();
            // Rows are only added when the item list is non-empty.
            if(!ObjectUtils.isEmpty(pbdSimpleCardOptionalConfig.getSimpleOptionalItemList())){
                int i = 0;
                for (PbdSimpleOptionalItem simpleCardOptionalItem : pbdSimpleCardOptionalConfig.getSimpleOptionalItemList()){
                    tableValueSetter.set("value", simpleCardOptionalItem.getValue(), i);
                    tableValueSetter.set("name", simpleCardOptionalItem.getName(), i);
                    i++;
                }
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", tableValueSetter);

            }
        } else {
            getModel().setValue("optionitemkeyalias", getView().getFormShowParameter().getCustomParam("defaultOptionItemkeyalias"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the 'ok' operation returns data; any other operation key leaves the dialog open and
        // returns nothing.
        if("ok".equals(operateKey)){
            PbdOptionalConfig pbdSimpleCardOptionalConfig = prepareData();
            getView().returnDataToParent(pbdSimpleCardOptionalConfig);
            getView().close();
        }
    }

    /**
     * Reads the header fields and every entry row back into a new config. Rows are copied as they
     * are, blank ones included, without any check on their values.
     */
    private PbdOptionalConfig prepareData() {

        PbdOptionalConfig res = new PbdOptionalConfig();
        res.setOptionItemKeyAlias((String) getModel().getValue("optionitemkeyalias"));
        res.setOptionItemName((String) getModel().getValue("optionitemname"));
        res.setMustInput((Boolean) getModel().getValue("mustinput"));
        DynamicObjectCollection entryCol = getModel().getEntryEntity("entryentity");
        List<PbdSimpleOptionalItem> simpleCardOptionalItemList = new ArrayList<>(entryCol.size());
        for (DynamicObject entry : entryCol) {
            PbdSimpleOptionalItem pbdSimpleCardOptionalItem = new PbdSimpleOptionalItem();
            pbdSimpleCardOptionalItem.setName(entry.getString("name"));
            pbdSimpleCardOptionalItem.setValue(entry.getString("value"));
            simpleCardOptionalItemList.add(pbdSimpleCardOptionalItem);
        }

        res.setSimpleOptionalItemList(simpleCardOptionalItemList);

        return res;
    }
}
