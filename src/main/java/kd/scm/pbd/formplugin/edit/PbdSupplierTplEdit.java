/*
 * Runs the supplier template edit form. It narrows the F7 lists for city (to children of the row's
 * chosen provinces) and invoice type (to types whose application field number is PUR). It keeps
 * the supply-scope rows consistent: city is editable only when a row has exactly one province, and
 * a longnumber field mirrors the chosen provinces or cities. Duplicate cities or provinces across
 * rows are rejected on submit and after a city edit. It also sorts exam entries newest first when
 * that tab opens, and switches phone/email fields and the "version" value by the SRM supplier
 * version flag, clearing that field's changed mark before close.
 */
package kd.scm.pbd.formplugin.edit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.SrmSupplierVersionUtil;

/**
 * Implements both listener interfaces so registerListener can attach this same instance to the
 * city F7 and to the tab control.
 */
public class PbdSupplierTplEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, TabSelectListener {

    private static final String PROVINCE = "province";
    private static final String CITY = "city";
    private static final String TABAP = "tabap";
    private static final String EXAMTABAP="approveinfo";
    private static final String TAXRATEID = "taxrateid";
    private static final String INVOICETYPE = "invoicetypeid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit city = this.getView().getControl(CITY);
        // Each control is looked up by key and null-checked, so registration is skipped for any
        // control the form layout does not contain.
        Tab tab = this.getView().getControl("tabap");
        if(Objects.nonNull(tab)){
            tab.addTabSelectListener(this);
        }
        if (null != city) {
            city.addBeforeF7SelectListener(this);
        }

        BasedataEdit invoicetype = this.getView().getControl(INVOICETYPE);
        if (invoicetype != null){
            // The invoice type F7 is routed to the same beforeF7Select, which tells the two fields
            // apart by property name.
            invoicetype.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataModel model = this.getModel();
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // City and province are fields of the scopeentity entry, so the row index selects which
        // row's provinces restrict the city list.
        int index = event.getRow();
        if (StringUtils.equals(fieldKey, CITY)) {
            DynamicObjectCollection province = (DynamicObjectCollection) model.getValue(PROVINCE, index);
            ArrayList proIdList = new ArrayList();
            for (DynamicObject pro : province) {
                // Province is a multi-select collection whose elements are link rows; property
                // index 1 holds the referenced province, and its id is collected.
                String proID = pro.getDynamicObject(1).getString("id");
                proIdList.add(proID);
            }
            // Appended to the existing list filters rather than replacing them; for example,
            // provinces 1001 and 1002 yield only cities whose parent is 1001 or 1002, and no
            // provinces yields an empty "in" list.
            QFilter filter = new QFilter("parent", "in", ScmcUtil.getLongList(proIdList));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (StringUtils.equals(fieldKey, INVOICETYPE)) {
            // Queries every invoice type whose application field number is PUR, then replaces the
            // list filter with "id in" those ids, so an empty result leaves the F7 with an empty
            // id list.
            DynamicObjectCollection query = QueryServiceHelper.query("bd_invoicetype", "id,number,name,bd_applicationfield", new QFilter[]{new QFilter("bd_applicationfield.fbasedataId.number", "=", "PUR")});
            List<Long> ids = query.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("scopeentity");
        // Re-applies the one-province rule to every loaded row, because enable state is not stored
        // with the data: city is enabled for exactly one province and disabled for zero or
        // several.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObjectCollection province = (DynamicObjectCollection) model.getValue(PROVINCE, i);
            if (province.size() == 1) {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"city"});
            } else {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"city"});
            }
        }
        initPhoneAndEmail();
    }

    /**
     * When the new SRM supplier version is enabled, hides the old phone field, shows
     * newphone/newemail and sets version to "2"; otherwise sets "1" and shows only the old phone
     * field.
     */
    private void initPhoneAndEmail() {
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        if (enableSupplieSrmVersion){
            getView().setVisible(Boolean.FALSE,new String[]{"phone"});
            getView().setVisible(Boolean.TRUE,new String[]{"newphone","newemail"});
            getModel().setValue("version", "2");
        }else{
            getModel().setValue("version", "1");
            getView().setVisible(Boolean.TRUE,new String[]{"phone"});
            getView().setVisible(Boolean.FALSE,new String[]{"newphone","newemail"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "newentry_scope":
                DynamicObjectCollection entries = model.getEntryEntity("scopeentity");
                // A new scope row is appended at the end, so size minus one is its index; it
                // starts with no province, hence city is disabled.
                this.getView().setEnable(Boolean.FALSE, entries.size() - 1, new String[]{"city"});
                break;

            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        // Only the first change entry's row is used, so the handlers below act on a single row per
        // event.
        int rowIndex = changedData[0].getRowIndex();
        switch (name) {
            case "province":
                DynamicObjectCollection procoll = (DynamicObjectCollection) model.getValue(PROVINCE, rowIndex);
                // Longnumber and city are cleared first because previously chosen cities may not
                // belong to the new province set.
                model.setValue("longnumber", null, rowIndex);
                model.setValue("city", null, rowIndex);
                // 如果省份只选一个时，允许对该省份下的市进行录入
                if (procoll.size() == 1) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"city"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"city"});
                }
                // Longnumber becomes the provinces' longnumbers joined by commas, e.g. two
                // provinces with longnumbers "A" and "B" give "A,B"; with no provinces it becomes
                // an empty string.
                ArrayList proLongNumberList = new ArrayList();
                for (DynamicObject pro : procoll) {
                    String longnumber = ((DynamicObject) pro.get(1)).getString("longnumber");
                    proLongNumberList.add(longnumber);
                }
                model.setValue("longnumber", String.join(",", proLongNumberList), rowIndex);
                break;
            case "city":
                procoll = (DynamicObjectCollection) model.getValue(PROVINCE, rowIndex);
                // The whole scope entry is revalidated after a city edit; when valid, longnumber
                // takes the joined city longnumbers, or falls back to the first province's
                // longnumber (or null) when cities were cleared.
                boolean isValid = checkBeforeSave(model);
                if (isValid) {
                    DynamicObjectCollection cities = (DynamicObjectCollection) model.getValue("city", rowIndex);
                    if (null != cities && cities.size() != 0) {
                        ArrayList cityLongNumberList = new ArrayList();
                        for (DynamicObject city : cities) {
                            String longnumber = ((DynamicObject) city.get(1)).getString("longnumber");
                            cityLongNumberList.add(longnumber);
                        }
                        model.setValue("longnumber", String.join(",", cityLongNumberList), rowIndex);
                    } else {
                        model.setValue("longnumber", null, rowIndex);
                        if (procoll.size() == 0) {
                            model.setValue("longnumber", null, rowIndex);
                        } else {
                            model.setValue("longnumber", ((DynamicObject) procoll.get(0).get(1)).getString("longnumber"), rowIndex);
                        }
                    }
                } else {
                    // On a duplicate, the city selection is discarded and longnumber reverts to
                    // the first province's value, matching the state before cities were entered.
                    model.setValue("city", null, rowIndex);
                    if (procoll.size() == 0) {
                        model.setValue("longnumber", null, rowIndex);
                    } else {
                        model.setValue("longnumber", ((DynamicObject) procoll.get(0).get(1)).getString("longnumber"), rowIndex);
                    }
                }
                break;

            case "taxrateid":
                // Clearing the tax rate reference also clears the taxrate field.
                if (Objects.isNull(getModel().getValue(TAXRATEID))){
                    getModel().setValue("taxrate", null);
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicProperty versionProp = getModel().getDataEntity().getDynamicObjectType().getProperty("version");
        // Marks version as not changed by the user, so the value written by initPhoneAndEmail
        // during binding is not treated as a data change when the form closes.
        getModel().getDataEntity().getDataEntityState().setBizChanged(versionProp.getOrdinal(), false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        // Only the submit operation runs the uniqueness check; a failed check cancels it after the
        // tip is shown.
        if (operateKey.equals("submit")) {
            boolean isValid = checkBeforeSave(model);
            if (!isValid) {
                args.setCancel(true);
                return;
            }
        }

    }


    // 公司简介页签供货范围分录唯一性校验
    private boolean checkBeforeSave(IDataModel model) {
        // One map keyed by the pk string of a city or province holds the 1-based row that first
        // used it. Rows with cities register their cities, and rows without cities register their
        // provinces. The first repeat shows a tip naming both rows and returns false. Example: row
        // 1 with city X and row 3 with city X give the message for rows 3 and 1. No rows, or no
        // repeats, returns true.
        Map<String, Integer> proMap = new HashMap<>();
        DynamicObjectCollection entries = model.getEntryEntity("scopeentity");
        if (null != entries && entries.size() >= 1) {
            for (int i = 0; i < entries.size(); ++i) {
                // j is the 1-based row number shown to the user and stored in the map.
                int j = i + 1;
                DynamicObject entry = entries.get(i);
                DynamicObjectCollection city = (DynamicObjectCollection) entry.get("city");
                if (null != city && city.size() != 0) {
                    for (DynamicObject obj : city) {
                        DynamicObject cityObj = obj.getDynamicObject(1);
                        if (null != proMap.get(cityObj.getPkValue().toString())) {
                            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("公司简介页签供货范围分录，第{0}行分录和第{1}行分录存在相同市，请修改。", "PbdSupplierTplEdit_1", "scm-pbd-formplugin", new Object[0]), j, proMap.get(cityObj.getPkValue().toString())));
                            return false;
                        }
                        proMap.put(cityObj.getPkValue().toString(), j);
                    }
                } else {
                    DynamicObjectCollection provinces = (DynamicObjectCollection) entry.get("province");
                    for (DynamicObject obj : provinces) {
                        DynamicObject pro = obj.getDynamicObject(1);
                        if (null != proMap.get(pro.getPkValue().toString())) {
                            this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("公司简介页签供货范围分录，第{0}行分录和第{1}行分录存在相同省份且同时未录入市，请修改。", "PbdSupplierTplEdit_0", "scm-pbd-formplugin", new Object[0]), j, proMap.get(pro.getPkValue().toString())));
                            return false;
                        }
                        proMap.put(pro.getPkValue().toString(), j);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if(tabKey.equals(EXAMTABAP)){
           DynamicObjectCollection entry_exams = getModel().getDataEntity(true).getDynamicObjectCollection("entry_exam");
           if(Objects.nonNull(entry_exams)&& entry_exams.size() > 1){
               // Sorts in place by examtime descending (newest first), only when there are at
               // least two rows; updateView then redraws the grid with the new order.
               Collections.sort(entry_exams,(x,y)->y.getDate("examtime").compareTo(x.getDate("examtime")));
               getView().updateView("entry_exam");
           }

        }
    }
}
