/*
 * Dialog plugin that previews and then matches e-commerce addresses for a platform type (emaltype)
 * and a tree node id passed in by the opening form. On new data it shows the platform name,
 * queries pbd_emaladdress rows of that type, shows their count, and loads them into entryentity.
 * When the node is not the root, the query is narrowed to that node's part of the address tree.
 * The confirm operation runs AddressServiceHelper matching for the node and type, returns the
 * result map to the parent, and closes the dialog.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pbd.business.AddressServiceHelper;
import kd.scm.pbd.formplugin.util.PbdMalUtil;

public class PbdEmalAddressEdit extends AbstractFormPlugin{

    private static final String ENTITY = "pbd_emaladdress";

    private static final String ENTRYENTITY = "entryentity";

    private static final String EMAL_TYPE = "emaltype";

    private static final String KEY_CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        allotInitDynamicData();
    }

    public String getEmalType(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        // Returns null when the opener did not pass emaltype.
        return (String)params.get(EMAL_TYPE);
    }

    public String getCurrentNodeId(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        String res = (String)params.get("currentNodeId");
        // A missing or empty currentNodeId is treated as "0".
        return StringUtils.isEmpty(res)?"0":res;
    }

    public void allotInitDynamicData(){
        String emalType = getEmalType();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();


        EcPlatformEnum platformEnum = EcPlatformEnum.fromVal(emalType);
        Label labelPre = (Label) this.getView().getControl("lablepre");
        String text = String.format(ResManager.loadKDString("将取%s","PbdEmalAddressEdit_1","scm-pbd-formplugin"), platformEnum.getName());
        labelPre.setText(text);


        Label labelCnt = (Label) this.getView().getControl("labelcnt");
        // This type filter is used both to find the node in pbd_maladdressrel and, after narrowing
        // below, to query pbd_emaladdress.
        QFilter filter = new QFilter("emaltype","=",emalType);

        String admindivisionFields = "id,longnumber";
        String currentNodeId = this.getCurrentNodeId();
        if(!PbdMalUtil.isRootId(currentNodeId)){
            // currentNodeId must parse as a long; the relation row must match that addressid and
            // the same emaltype.
            DynamicObject currentNode  = QueryServiceHelper.queryOne("pbd_maladdressrel",admindivisionFields,new QFilter[]{new QFilter("addressid","=", Long.valueOf(currentNodeId)),filter});
            if(currentNode!=null){
                String ecLongNumber = currentNode.getString("longnumber");
                // An empty longnumber narrows the filter to level-1 addresses. Otherwise it
                // becomes a prefix match: "001.002" gives like "001.002%", covering the node and
                // everything under it. If no relation row is found, the filter is not narrowed and
                // all addresses of the type are kept.
                if(StringUtils.isEmpty(ecLongNumber)){
                    filter.and("level","=",1);
                }else{
                    filter.and("longnumber","like",ecLongNumber+"%");
                }
            }
        }





        //查询电商地址
        String selectFields = "id emaladdress";

        // The id column is selected under the name emaladdress for binding into the entry rows
        // below.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY,selectFields,new QFilter[]{filter});
        // The count is shown even when it is zero.
        labelCnt.setText(""+dynamicObjects.size());
        // Entry rows are created in one batch, and only when the query returned something.
        if(dynamicObjects.size() > 0){
            EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().getProperties().get(ENTRYENTITY);
            List<String> propertyList = DynamicObjectUtil.getEntryentityProperties(entryProp.getItemType());
            TableValueSetter vs = DynamicFormUtil.batchBindData(dynamicObjects,propertyList,"");
            model.batchCreateNewEntryRow(ENTRYENTITY,vs);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the confirm operation starts matching; other operations pass through unchanged.
        if (StringUtils.equals(KEY_CONFIRM, formOperate.getOperateKey())) {
            this.handleMatch();
        }
    }

    /**
     *
     *触发匹配流程，并刷新界面
     */
    public void handleMatch(){

        String currentNodeId = this.getCurrentNodeId();

        AddressServiceHelper helper = new AddressServiceHelper();
        // Matching is run for the node id string and the platform type; the returned map holds
        // Integer values keyed by String.
        Map<String, Integer> matchResultMap = helper.matchAddressByEcType(currentNodeId,this.getEmalType());

        // The result map goes to the parent before the dialog closes.
        this.getView().returnDataToParent(matchResultMap);
        this.getView().close();
    }
}
