/*
 * Drives a setup wizard in which the user picks one of three business systems and then chooses
 * which steps of that system's initialization scheme to turn on. On new data it fills a fixed
 * system grid and picks a default system from the default joint channel. It resolves that system's
 * step and scheme IDs into shared fields, then loads the scheme's steps as cards, checking those
 * that already have an enabled item. Clicking a system row reloads the cards, and clicking a card
 * copies its selection into its "enable" flag. After a successful "ok", submit switches the active
 * scheme, enables or disables steps and matching to-do configs, then opens the initialization
 * guide.
 */
package kd.scm.pbd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.common.constant.SrmInitGuideConstant;

/**
 * @Description 初始化引导向导页面
 **/
public class SrmInitGuideFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    // 图标Map
    private Map<Long, String> imgMap = new HashMap<Long, String>(64);
    // 应用编号Map
    private  Map<Long, String> resourceIDToAppId = new HashMap<Long, String>(64);
    //描述Map
    private Map<Long, String> remarkMap = new HashMap<Long, String>(64);
    //模块id，供应商待办配置id map
    private Map<Long, Long> swMap = new HashMap<Long, Long>(64);
    //模块初始化标识ID
    private Long srmID = 0L,  srcID = 0L,  souID = 0L,  sccID = 0L,  malID = 0L,  purID = 0L,  mcmID = 0L,  jdID = 0L,  psscID = 0L,  INITIALSCHEME_ID = 0L;
    //未选中的方案ID
    private Long[] UN_INITIALSCHEME_ID = { 0L };
    //VMI菜单
    private Long SW_VMI_ID = 1766789704792932352L;

    /**
     * Must run after initSysID, because every map entry here is keyed by the step IDs that
     * initSysID assigns.
     */
    private void initResource() {
        // 应用编码和应用ID Map构造
        setResourceToAppId();
        // The jd step is not in resourceIDToAppId, so its icon and description are set by hand
        // rather than read from app metadata.
        imgMap.put(jdID, "/icons/pc/application/B2Bdianshangzhongxin_48_48.png");
        remarkMap.put(jdID, ResManager.loadKDString("连接包括京东，得力，苏宁等电商", "SrmInitGuideFormPlugin_8", "scm-pbd-formplugin", new Object[0]));
    }

    /**
     * Maps step IDs to to-do config IDs for the five modules that have one. It reads the ID
     * fields, so it is only meaningful after initSysID has assigned them.
     */
    private void initModule() {
        swMap.put(srmID, 1757169385358757888L);
        swMap.put(srcID, 1762373750155645952L);
        swMap.put(souID, 1757163427156988928L);
        swMap.put(malID, 1762447042161939456L);
        swMap.put(purID, 1757168275948573696L);
    }
    /**
     * 根据系统获得模块id及初始化方案id
     * @param sys
     */
    private void initSysID(String sys) {
        EntryGrid entry = getView().getControl("entryentity1");
        switch (sys) {
            case "constellation":
                srmID = SrmInitGuideConstant.XH_STEP_SRM_ID;
                srcID = SrmInitGuideConstant.XH_STEP_SRC_ID;
                souID = SrmInitGuideConstant.XH_STEP_SOU_ID;
                sccID = SrmInitGuideConstant.XH_STEP_SCC_ID;
                malID = SrmInitGuideConstant.XH_STEP_MAL_ID;
                purID = SrmInitGuideConstant.XH_STEP_PUR_ID;
                mcmID = SrmInitGuideConstant.XH_STEP_MCM_ID;
                jdID = SrmInitGuideConstant.XH_STEP_JD_ID;
                psscID = SrmInitGuideConstant.XH_STEP_PSSC_ID;
                INITIALSCHEME_ID = SrmInitGuideConstant.XH_INITIALSCHEME_ID;
                UN_INITIALSCHEME_ID =new Long[] {SrmInitGuideConstant.EAS_INITIALSCHEME_ID,SrmInitGuideConstant.XK_INITIALSCHEME_ID};
                break;
            case "kdeascloud":
                srmID = SrmInitGuideConstant.EAS_STEP_SRM_ID;
                srcID = SrmInitGuideConstant.EAS_STEP_SRC_ID;
                souID = SrmInitGuideConstant.EAS_STEP_SOU_ID;
                sccID = SrmInitGuideConstant.EAS_STEP_SCC_ID;
                malID = SrmInitGuideConstant.EAS_STEP_MAL_ID;
                purID = SrmInitGuideConstant.EAS_STEP_PUR_ID;
                mcmID = SrmInitGuideConstant.EAS_STEP_MCM_ID;
                jdID = SrmInitGuideConstant.EAS_STEP_JD_ID;
                psscID = SrmInitGuideConstant.EAS_STEP_PSSC_ID;
                INITIALSCHEME_ID = SrmInitGuideConstant.EAS_INITIALSCHEME_ID;
                UN_INITIALSCHEME_ID =new Long[] {SrmInitGuideConstant.XH_INITIALSCHEME_ID,SrmInitGuideConstant.XK_INITIALSCHEME_ID};
                break;
            case "kdcloudxk":
                srmID = SrmInitGuideConstant.XK_STEP_SRM_ID;
                srcID = SrmInitGuideConstant.XK_STEP_SRC_ID;
                souID = SrmInitGuideConstant.XK_STEP_SOU_ID;
                sccID = SrmInitGuideConstant.XK_STEP_SCC_ID;
                malID = SrmInitGuideConstant.XK_STEP_MAL_ID;
                purID = SrmInitGuideConstant.XK_STEP_PUR_ID;
                mcmID = SrmInitGuideConstant.XK_STEP_MCM_ID;
                jdID = SrmInitGuideConstant.XK_STEP_JD_ID;
                psscID = SrmInitGuideConstant.XK_STEP_PSSC_ID;
                INITIALSCHEME_ID = SrmInitGuideConstant.XK_INITIALSCHEME_ID;
                UN_INITIALSCHEME_ID =new Long[] {SrmInitGuideConstant.XH_INITIALSCHEME_ID,SrmInitGuideConstant.EAS_INITIALSCHEME_ID};
                break;
            // An unknown system leaves every ID as it was before the call: 0 on the first call,
            // and UN_INITIALSCHEME_ID stays {0}.
            default:
                break;
        }
        // swMap is rebuilt here so that its keys follow the step IDs just chosen.
        initModule();
    }
    /**
     * Keys are step IDs and values are app numbers. When two step IDs are equal, the later put
     * replaces the earlier mapping.
     */
    private void setResourceToAppId() {
        resourceIDToAppId.put(srmID, "srm");
        resourceIDToAppId.put(srcID, "src");
        resourceIDToAppId.put(souID, "sou");
        resourceIDToAppId.put(sccID, "scc");
        resourceIDToAppId.put(malID, "mal");
        resourceIDToAppId.put(purID, "pur");
        resourceIDToAppId.put(mcmID, "mcm");
        resourceIDToAppId.put(psscID, "pssc");
        //按应用元数据填充图标和描述
        Iterator<Map.Entry<Long, String>> iterator = resourceIDToAppId.entrySet().iterator();
        // Steps whose app has no metadata get no image or remark entry, so their cards show no
        // description.
        while (iterator.hasNext()) {
            Map.Entry<Long, String> entry = iterator.next();
            String appNumber = entry.getValue();
            AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
            if (appInfo != null) {
                String image = appInfo.getImage();
                String localeValue = appInfo.getDescription().getLocaleValue();
                imgMap.put(entry.getKey(), image);
                remarkMap.put(entry.getKey(), localeValue);
            }
        }
    }

    /**
     * 选中导航
     * @param sys
     */

    private void selectSys(String sys) {
        // These row indexes must match the row order written by initChannel: 0 constellation, 1
        // EAS, 2 XK.
        EntryGrid entry = getView().getControl("entryentity1");
        switch (sys) {
            case "constellation":
                entry.selectRows(0);
                break;
            case "kdeascloud":
                entry.selectRows(1);
                break;
            case "kdcloudxk":
                entry.selectRows(2);
                break;
            default:
                break;
        }
    }

    /**
     * 通道初始化
     */
    private void init(String sys,boolean isselect) {
        //resource 初始化
        initSysID(sys);
        //图标resource
        initResource();
        //初始化引导页面
        initEntry();

    }
    private void initEntry() {
        //查询初始化方案第二步及其之后步骤
        String selector = "id,bizapp,number,itemgroup.stepname,itemgroup,itemgroup.imic_initentry_items,itemgroup.imic_initentry_items.itemenabled";

        // seq > 1 leaves out the scheme's first step, so only the second and later steps become
        // cards.
        QFilter idFilter = new QFilter("id", "=",INITIALSCHEME_ID);
        QFilter seqFilter = new QFilter("itemgroup.seq", ">",1);

        // The query returns one flat row per step item, so a step appears once for each of its
        // items, in seq order.
        DynamicObjectCollection initialschemecol = QueryServiceHelper.query(
                "imic_initialscheme",
                selector,
                new QFilter[]{ idFilter,seqFilter },"itemgroup.seq");

        //初始化步骤ID
        List<Long> ids = new ArrayList<>(64);
        //名称MAP
        Map<Long,String> nameMap = new HashMap<>(64);
        Map<Long,Boolean> statusMap = new HashMap<>(64);
        // Collapses the flat rows into one entry per step, keeping the first-seen order and
        // marking a step enabled if any of its items is enabled. Example: step A with items
        // (false, true) gives statusMap[A]=true; step B with items (false, false) gets no entry.
        for (DynamicObject initialscheme : initialschemecol) {
            Long stepid = initialscheme.getLong("itemgroup");
            // nameMap doubles as the "already seen" check, so each step ID is added to ids once.
            if (nameMap.get(stepid)== null){
                ids.add(stepid);
                nameMap.put(stepid,initialscheme.getString("itemgroup.stepname"));
            }
            if (initialscheme.getBoolean("itemgroup.imic_initentry_items.itemenabled")) {
                statusMap.put(stepid,initialscheme.getBoolean("itemgroup.imic_initentry_items.itemenabled"));
            }
        }
        // Clearing the grid first means each call fully rebuilds the cards instead of appending to
        // them.
        getModel().deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        int i = 0;
        List intList = new ArrayList<>();
        String domainUrl = UrlService.getDomainContextUrl();
        // i is the new row index, so intList collects the indexes of rows whose step is enabled.
        // Example: ids [A, B, C] with only A and C enabled gives intList [0, 2].
        for (Long id : ids) {
            vs.set("moduleid", id, i);
            vs.set("name", nameMap.get(id), i);
            vs.set("modelimg", domainUrl + imgMap.get(id), i);
            vs.set("remark", remarkMap.get(id), i);
            // A missing statusMap entry counts as disabled, so the null check comes before
            // unboxing.
            if (statusMap.get(id)!=null && statusMap.get(id)){
                vs.set("enable", true, i);
                intList.add(i);
            }
            i++;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // Rows are written between beginInit and endInit, and the view is refreshed explicitly
        // afterwards.
        getModel().beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        getModel().endInit();
        getView().updateView("entryentity");
        CardEntry entry = this.getControl("entryentity");
        // Preselects the cards of enabled steps, keeping the visible selection in line with the
        // enable flags that entryRowClick and submit read.
        entry.selectRows(CommonUtil.list2Array(intList), 0);
        entry.getSelectRows();
    }

    /**
     * 通道渠道初始化
     */
    private void initChannel() {
        // Writes three fixed system rows. Their systemnumber values are the keys that initSysID
        // and selectSys switch on.
        getModel().deleteEntryData("entryentity1");
        TableValueSetter vs = new TableValueSetter();
        String domainUrl = UrlService.getDomainContextUrl();
        vs.set("imageap", domainUrl + "/kingdee/scm/images/pc/other/kingdeeAILogo.png", 0);
        vs.set("systemname", ResManager.loadKDString("星瀚", "SrmInitGuideFormPlugin_9", "scm-pbd-formplugin", new Object[0]), 0);
        vs.set("systemnumber", "constellation", 0);
        vs.set("imageap", domainUrl + "/kingdee/scm/images/pc/other/logo_eas.png", 1);
        vs.set("systemname", "EAS", 1);
        vs.set("systemnumber", "kdeascloud", 1);
        vs.set("imageap", domainUrl + "/kingdee/scm/images/pc/other/logo_xk.png", 2);
        vs.set("systemname", ResManager.loadKDString("星空", "SrmInitGuideFormPlugin_10", "scm-pbd-formplugin", new Object[0]), 2);
        vs.set("systemnumber", "kdcloudxk", 2);
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        getModel().beginInit();
        model.batchCreateNewEntryRow("entryentity1", vs);
        getModel().endInit();
        getView().updateView("entryentity1");
    }

    /**
     * The selectsys field must be non-null here, because its text picks the system row to
     * highlight.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //选择的系统
        String sys = getModel().getValue("selectsys").toString();
        //选中系统选项卡
        selectSys(sys);
    }

    /**
     * Falls back to "constellation" when there is no default joint channel, no channel type, or a
     * blank type number.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //加载业务系统
        initChannel();
        DynamicObject scdatachannelcache = SystemJointChannelHelper.getDefaultJointChannelData();
        String number = "constellation";
        // The cached default is always "constellation", whatever number the joint channel later
        // supplies.
        this.getPageCache().put("defaultnumber", number);
        // selectsys is set only when a channel type exists; otherwise init still runs with
        // "constellation" and the field keeps its existing value.
        if (scdatachannelcache != null) {
            DynamicObject jointchanneltype = scdatachannelcache.getDynamicObject("jointchanneltype");
            if (jointchanneltype != null) {
                number = jointchanneltype.getString("number");
                if (StringUtils.isBlank(number)) {
                    number = "constellation";
                }
                getModel().setValue("selectsys", number);
            }
        }
        //加载引导页面
        init(number,true);
    }

    /**
     * One listener serves both grids; entryRowClick tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid sysGrid = this.getView().getControl("entryentity1");
        sysGrid.addRowClickListener(this);
        EntryGrid detailGrid = this.getView().getControl("entryentity");
        detailGrid.addRowClickListener(this);
    }

    /**
     * Only a successful "ok" operation leads to submit; other operation keys and failed results do
     * nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "ok":
                if (args.getOperationResult().isSuccess()) {
                    submit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 系统快速导航开关
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        // Both registered grids send their row clicks here.
        EntryGrid grid = (EntryGrid) evt.getSource();
        String entryKey = grid.getKey();
        if ("entryentity1".equals(entryKey)) {
            // Only the first selected system row is read, and it is used to rebuild the step cards
            // for that system.
            int[] selectedIndexes = grid.getEntryState().getSelectedRows();
            //设置选择的系统
            String selectsys = getModel().getValue("systemnumber", selectedIndexes[0]).toString();
            getModel().setValue("selectsys", selectsys);
            //引导页面加载
            init(selectsys,false);
        } else if ("entryentity".equals(entryKey)) {
            int[] selectedIndexes = grid.getEntryState().getSelectedRows();
            getModel().getEntryEntity("entryentity");
            // The selected indexes are boxed into a list so that contains can test the clicked row
            // index.
            List indexes=new ArrayList(selectedIndexes.length);
            int size = selectedIndexes.length;
            for (int i = 0; i < size; i++) {
                indexes.add(selectedIndexes[i]);
            }
            int rowindex = evt.getRow();
            // Copies the card's new selection state into its enable flag. Example: with rows {0,
            // 2} selected, a click on row 2 sets true, and a click on now-unselected row 1 sets
            // false.
            if(indexes.contains(rowindex)){
                getModel().setValue("enable", true, rowindex);
            }else{
                getModel().setValue("enable", false, rowindex);
            }
        }
    }

    /**
     * 提交
     */
    private void submit() {
        // The IDs and swMap are resolved again from the selectsys field, so every later step acts
        // on the system currently shown. The order matters: the scheme is switched, then steps,
        // then to-do configs, and the guide opens last.
        String selectsys = getModel().getValue("selectsys").toString();
        initSysID(selectsys);
        setJointChannel();
        //切换初始化方案
        disenableScheme();
        //模块需要初始化的设置为可用
        setStepEnable();
        //启用或禁用待办配置
        disenableSwConfig();
        //打开初始化引导
        showinitPage();
    }
    private void setJointChannel() {
    }
    /**
     * 启用所选系统的初始化方案，禁用其他方案
     */
    private void disenableScheme() {
        // The options are passed as string variables, with "true"/"false" produced by
        // String.valueOf.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ignoreconfirm", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));

        // The other two schemes are disabled before the selected one is enabled, which leaves the
        // selected scheme as the one enabled.
        OperationServiceHelper.executeOperate("disable", "imic_initialscheme", UN_INITIALSCHEME_ID, option);
        OperationServiceHelper.executeOperate("enable", "imic_initialscheme", new Long[] {INITIALSCHEME_ID}, option);
    }


    /**
     * Gives each card one outcome: its to-do config, if swMap has one, is enabled when the card is
     * checked and disabled otherwise. The purchase card also switches the VMI menu config the same
     * way.
     */
    private void disenableSwConfig() {
        List<Long> enablePks = new ArrayList<>();
        List<Long> disablePks = new ArrayList<>();

        // 按模块勾选状态区分待办配置的启用和禁用，采购模块同时带上VMI
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            Long moduleId = entry.getLong("moduleid");
            if (entry.getBoolean("enable")) {
                // The to-do config ID comes from swMap, which holds entries only for srm, src,
                // sou, mal and pur; other modules have no to-do config.
                if (swMap.containsKey(moduleId)) {
                    enablePks.add(swMap.get(moduleId));
                }
                // Example: a checked purchase card adds both swMap[purID] and SW_VMI_ID to
                // enablePks.
                if (purID.equals(moduleId)){
                    enablePks.add(SW_VMI_ID);
                }
            } else {
                if (swMap.containsKey(moduleId)) {
                    disablePks.add(swMap.get(moduleId));
                }
                if (purID.equals(moduleId)){
                    disablePks.add(SW_VMI_ID);
                }
            }
        }

        // These options match disenableScheme's except that ignoreconfirm and ignorewarn are not
        // set.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));


        // Both calls are made even when a list is empty, with disables applied before enables.
        OperationServiceHelper.executeOperate("disable", "pbd_todoconfig", disablePks.toArray(), option);
        OperationServiceHelper.executeOperate("enable", "pbd_todoconfig", enablePks.toArray(), option);

    }

    /**
     * 设置初始化步骤的启用状态
     */
    private void setStepEnable() {
        // Splits every card's moduleid into an enable list or a disable list by its enable flag,
        // so each step goes into exactly one list.
        List<Long> enablePks = new ArrayList<>();
        List<Long> disablePks = new ArrayList<>();

        IDataModel model = this.getModel();

        // 按分录勾选状态区分启用和禁用的步骤
        DynamicObjectCollection entryCols = model.getEntryEntity("entryentity");
        for (DynamicObject entry : entryCols) {
            if (entry.getBoolean("enable")) {
                enablePks.add(entry.getLong("moduleid"));
            }else {
                disablePks.add(entry.getLong("moduleid"));
            }
        }

        // Each list is passed as the single argument of the imic "itemsEnable" service, and the
        // disable call runs first.
        DispatchServiceHelper.invokeBizService("imsc", "imic", "itemsEnable", "stepsDisEnable", new Object[] { disablePks });
        DispatchServiceHelper.invokeBizService("imsc", "imic", "itemsEnable", "stepsEnable", new Object[] { enablePks });
    }

    /**
     * 在新页签打开初始化引导
     */
    private void showinitPage() {
        // The guide form gets initAppId "pbd" and is shown in a new main tab with the right check
        // set to true.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("initAppId", "pbd");

        FormShowParameter parameter = BillFormUtil.assembleShowDynamicFormParam("imic_initguide", paramMap, null, ShowType.MainNewTabPage);
        parameter.setHasRight(true);
        // The isFrom custom parameter decides which view opens the guide and whether this wizard
        // closes. Only when it is absent or not "imic" and there is no parent view does the wizard
        // stay open.
        String param = (String)getView().getFormShowParameter().getCustomParam("isFrom");
        boolean isfromIMIC = StringUtils.isNotEmpty(param) && "imic".equals(param);
        if (isfromIMIC) {
            // 从imic进入，打开引导向导并关闭当前页面
            getView().showForm(parameter);
            getView().close();
        } else {
            // 有父页面时由父页面打开引导向导
            if (getView().getParentView() != null) {
                getView().getParentView().showForm(parameter);
                getView().close();
            } else {
                getView().showForm(parameter);
            }

        }

    }

}
