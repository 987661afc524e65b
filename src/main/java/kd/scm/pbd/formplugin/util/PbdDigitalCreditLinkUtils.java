/*
 * Drives the lifecycle of a digital credit link scheme in pbd_credit_link from form plugins. open
 * and stop write the open status onto the row, and open also writes the enable flag; each then
 * saves the row, notifies the user and refreshes the view. updateKingdeeAccount re-saves a scheme
 * through the save operation, first copying client credentials from an API configuration record
 * when the scheme's platform number is KD_KingdeeCloud. validOrg checks that a scheme's
 * organisations do not overlap those of other opened schemes on the same platform, where "opened"
 * means the status value OPENSTATUS_2 that open writes.
 */
package kd.scm.pbd.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pbd.common.enums.DigitalCreditOpenStatusEnum;
import kd.scm.pbd.common.utils.PbdCreditUtils;

public class PbdDigitalCreditLinkUtils {
    private static Log log = LogFactory.getLog(PbdDigitalCreditLinkUtils.class);

    private static final String ORGENTITY = "orgentity";
    private static final String COMPANYORG = "companyorg";
    private static final String WHOLEGROUP = "wholegroup";
    private static final String ENABLE = "enable";
    public static final String OPENSTATUS = "openstatus";

    /**
     * 需知提示面板界面
     * @param view
     * @param dataEntity
     * @param callback   回调函数
     */
    public static void showNeedsToknow(IFormView view, DynamicObject dataEntity, CloseCallBack callback){
        // Shows pbd_needs_to_know as a modal; callback runs when it closes, and dataEntity is not
        // passed to the form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("pbd_needs_to_know");
        formShowParameter.setCloseCallBack(callback);
        view.showForm(formShowParameter);
    }

    /**
     * 数字化征信链接成功并启用
     * @param view
     * @param dataEntity 行数据
     */
    public static void open(IFormView view, DynamicObject dataEntity){
        //填充前端需求开通状态、是否启动字段值
        dataEntity.set(OPENSTATUS,DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal());
        // Enable is stored as the string "1".
        dataEntity.set(ENABLE,"1");
        //数字化征信平台(调用层平台)
        DynamicObject platform = dataEntity.getDynamicObject("platform");
        // platform must be set on the row, because its name goes into the success message.
        String name = platform.getString("name");
        //保存更新
        SaveServiceHelper.update(new DynamicObject[]{dataEntity});
        // The save runs before this notice and the view refresh, so the refreshed view shows the
        // stored status; %1 in the message is filled with the platform name.
        view.showSuccessNotification(ResManager.loadResFormat(
                ResManager.loadKDString("与%1连接成功。", "PbdDigitalCreditLinkUtils_2", "scm-pbd-formplugin", new Object[0]), "PbdDigitalCreditLinkUtils_0", "scm-pbd-formplugin",new Object[]{name}));
        view.updateView();
    }

    /**
     * 如果是金蝶云星空管理中心的账戴并且是启用状态则更新ClientId、ClientSecret
     * @param dataEntity
     */
    public static void updateKingdeeAccount(DynamicObject dataEntity){
        long id = dataEntity.getLong("id");
        QFilter qFilter = new QFilter("id", "=", id);
        // The scheme is reloaded by id with the fields from DynamicObjectUtil.getSelectfields, and
        // that reloaded record, not dataEntity, is what gets saved.
        String selectors = DynamicObjectUtil.getSelectfields("pbd_credit_link",false);
        DynamicObject[] links = BusinessDataServiceHelper.load("pbd_credit_link", selectors, qFilter.toArray());
        // When no record has this id, nothing is saved and no error is raised.
        if(links.length>0){
            DynamicObject link = links[0];
            String platformNumber = link.getString("platform.number");
            if("KD_KingdeeCloud".equals(platformNumber)){
                // Only the pur_apiconfig record with this id counts, and only when its status is C
                // and enable is 1; it is read from cache.
                qFilter = new QFilter("id", "=", 1534206068832669696L);
                qFilter.and("status", "=", "C").and("enable", "=", "1");
                DynamicObject clientInfo = BusinessDataServiceHelper.loadSingleFromCache("pur_apiconfig", "ip,client_id,client_secret,enable,status", new QFilter[]{qFilter});
                // When no such record matches, the scheme keeps its current client id and secret
                // but is still saved below.
                if(clientInfo != null){
                    String client_secret = clientInfo.getString("client_secret");
                    link.set("clientid", clientInfo.getString("client_id"));
                    // client_secret is stored encrypted and is decrypted with the AES encrypter
                    // before it is put on the scheme.
                    link.set("clientsecret", EncrypterFactory.getAesEncrypter().decrypt(client_secret));
                }
            }
            // The save runs for every platform, not only KD_KingdeeCloud, with ishasright and
            // ignorecheck passed as "true" operation variables.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright",String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("ignorecheck",String.valueOf(Boolean.TRUE));
            //保存更新
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pbd_credit_link", links, operateOption);
            // A failed save throws KDBizException carrying the operation's message instead of
            // returning quietly.
            if(!saveResult.isSuccess()){
                throw new KDBizException(saveResult.getMessage());
            }
        }
    }

    /**
     * 数字化征信链接成功并停用
     * @param view
     * @param dataEntity 行数据
     */
    public static void stop(IFormView view, DynamicObject dataEntity){
        //填充前端需求开通状态字段值
        dataEntity.set(OPENSTATUS, DigitalCreditOpenStatusEnum.OPENSTATUS_3.getVal());
        //保存更新
        SaveServiceHelper.update(new DynamicObject[]{dataEntity});
        // Only the open status changes, to OPENSTATUS_3; enable keeps its value. The row is saved
        // before this notice and the view refresh.
        view.showSuccessNotification(ResManager.loadKDString("停用成功。", "PbdDigitalCreditLinkUtils_1", "scm-pbd-formplugin", new Object[0]));
        view.updateView();
    }

    /**
     * 校验链接方案业务权限组织是否重复
     * 1. 只比较与当前链接方案链接平台一致的已开通数字化征信链接方案
     * 2. 判断是否选择了整个集团（即附带下级必然相关）
     * 3. 校验已开通链接方案中的业务权限组织点与页面组织点是否交叉
     * @param dataEntity 数据行
     * @param entryEntity 分录行
     * @param entryCurrentRowIndex 组织choose控件当前操作行
     * @return true:组织不交叉; false:组织存在交叉
     */
    public static boolean validOrg(DynamicObject dataEntity,
                                   DynamicObjectCollection entryEntity, Integer entryCurrentRowIndex){
        //分录中组织与组织点是否包含下级
        Map<Long, Boolean> entryOrgIdIncludeSubOrgMap = new HashMap<>(8);
        //当前组织
        DynamicObject curOrg = null;
        //调用层平台
        DynamicObject platform =  dataEntity.getDynamicObject("platform");
        // platform must be set; its id limits the comparison to schemes on the same platform.
        Long platformId = (Long) platform.getPkValue();
        if(entryCurrentRowIndex !=null){
            // entryCurrentRowIndex is the row whose org chooser was just used; when it is null,
            // the whole entry is validated instead.
            DynamicObject currentRow = entryEntity.get(entryCurrentRowIndex);
            // 当前行组织
            curOrg = currentRow.getDynamicObject(COMPANYORG);
            //若非本次选择组织时，则不进行后续校验
            if(curOrg==null){
                return true;
            }
        }
        //业务权限组织点
        Set<Long> entrySubordinateOrgs = new HashSet<>(8);
        if(!CollectionUtils.isEmpty(entryEntity)){
            //收集分录中其余行的组织
            int startRowIndex = entryEntity.getStartRowIndex();
            // startRowIndex tracks the absolute index of the row. The current row always holds curOrg,
            // so it is left out, and entrySubordinateOrgs covers only the other rows.
            for(DynamicObject entryRow : entryEntity){
                DynamicObject companyorg = entryRow.getDynamicObject(COMPANYORG);
                if(entryCurrentRowIndex!=null && curOrg != null
                        && curOrg.equals(companyorg) && startRowIndex == entryCurrentRowIndex){
                    //表示无效选择同组织
                    startRowIndex++;
                    continue;
                }
                // A later row with the same org overwrites the earlier includesuborg flag.
                // Example: rows for org 10 with sub-orgs and the current row for org 20 give the
                // map {10=true} before expansion.
                Boolean includesuborg = entryRow.getBoolean("includesuborg");
                if(companyorg != null){
                    entryOrgIdIncludeSubOrgMap.put((Long) companyorg.getPkValue(),includesuborg);
                }
                startRowIndex ++;
            }
            entrySubordinateOrgs = PbdCreditUtils.getAllSubordinateOrgs(entryOrgIdIncludeSubOrgMap, false);
        }
        log.info("当前组织列表：{}", JSON.toJSONString(entryOrgIdIncludeSubOrgMap));
        //当前数据保存状态下的ID(为新增状态或为不在当前链接表中)
        Long pkValue = (Long) dataEntity.getPkValue();
        // 表示其他园区点
        Set<Long> allSubordinateOrgs = new HashSet<>(8);
        // Only other schemes are compared: opened ones (OPENSTATUS_2), whose id differs from this
        // row's, on the same platform.
        QFilter qf = new QFilter(OPENSTATUS,"=",DigitalCreditOpenStatusEnum.OPENSTATUS_2.getVal());
        qf.and("id","!=",pkValue);
        qf.and("platform","=",platformId);
        //数字化征信链接方案
        DynamicObjectCollection links = QueryServiceHelper.query("pbd_credit_link",
                "id,platform,wholegroup,orgentity.companyorg,orgentity.includesuborg",new QFilter[]{qf});
        if(!CollectionUtils.isEmpty(links)){
            //收集已开通链接方案中的组织
            Map<Long, Boolean> orgIdIncludeSubOrgMap = new HashMap<>(8);
            // The query reads orgentity fields, so one scheme comes back as one row per org entry.
            for(DynamicObject linkRow : links){
                Boolean wholegroup = linkRow.getBoolean("wholegroup");
                // Any opened scheme on this platform that covers the whole group overlaps
                // everything, so validation fails at once.
                if(wholegroup){
                    return false;
                }
                Long companyorg = linkRow.getLong("orgentity.companyorg");
                Boolean includesuborg = linkRow.getBoolean("orgentity.includesuborg");
                // Org ids from all compared schemes go into one map; a repeated org keeps the flag
                // of the last row read.
                orgIdIncludeSubOrgMap.put(companyorg,includesuborg);
            }
            Set<Long> allOrgs = PbdCreditUtils.getAllSubordinateOrgs(orgIdIncludeSubOrgMap, false);
            if(!CollectionUtils.isEmpty(allOrgs)){
                allSubordinateOrgs.addAll(allOrgs);
            }
        }
        //界面上还原原有业务组织点
        Set<Long> curSubordinateOrgs = new HashSet<>(8);
        // With a current row, only that row's orgs are checked, against the other schemes' orgs
        // plus the entry's other rows. Without one, all entry orgs are checked against other
        // schemes only.
        if(entryCurrentRowIndex != null){
            Long curOrgId = 0L;
            if(curOrg!=null){
                curOrgId =(Long) curOrg.getPkValue();
            }
            Map<Long, Boolean> curOrgIdIncludeSubOrgMap = new HashMap<>(8);
            Boolean curIncludesuborg =entryEntity.get(entryCurrentRowIndex).getBoolean("includesuborg");
            curOrgIdIncludeSubOrgMap.put(curOrgId,curIncludesuborg);
            curSubordinateOrgs = PbdCreditUtils.getAllSubordinateOrgs(curOrgIdIncludeSubOrgMap, false);
            allSubordinateOrgs.addAll(entrySubordinateOrgs);
        } else {
            curSubordinateOrgs = entrySubordinateOrgs;
        }
        // With nothing to compare against, the result is true. This check comes before the
        // whole-group check below, so a whole-group scheme with no other orgs to compare still
        // passes.
        if(CollectionUtils.isEmpty(allSubordinateOrgs)){
            return true;
        }
        //1. 判断是否选择了整个集团（即附带下级必然相关）
        Boolean curwholegroup = dataEntity.getBoolean("wholegroup");
        if(curwholegroup){
            return false;
        }
        //2. 判断数字化征信链接方案中的业务权限组织点与页面组织点是否交叉
        if (!CollectionUtils.isEmpty(curSubordinateOrgs)) {
             // Example: a current set {20, 21} against a collected set {10, 21} shares 21, so the
             // result is false; {20} against {10} gives true.
             return Collections.disjoint(curSubordinateOrgs, allSubordinateOrgs);
        }
        return true;
    }

}
