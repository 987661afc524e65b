/*
 * Runs a registration form where the user asks for a verification code by phone or email and then
 * submits. A getmsg click first passes through beforeClick, where validateInfo checks the account,
 * raises a per-tenant request counter and cancels the click on failure. Otherwise click opens a
 * modal captcha form, and its close callback rechecks the counter and, when data came back, asks
 * PbdRegCommonUtils.getMsg to send the code. On submit, beforeDoOperation rejects the name
 * administrator, normalises the account and compares the typed code with the entry that
 * verifyCodeExpire holds under that account. The other cache keeps request counts under tenant id
 * plus account.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.LoginMCServiceUtil;
import kd.bos.url.UrlService;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pbd.common.utils.PbdRegCommonUtils;

/**
 * desc:接入注册 插件
 */
public class PbdAccessRegisterEditPlugin extends AbstractFormPlugin {

    /**
     * Cache keyed by the normalised account: a non-null entry makes getMsgValid refuse a new code,
     * and submit compares its value with the typed code. The same cache is handed to
     * PbdRegCommonUtils.getMsg when a code is sent.
     */
    protected IAppCache verifyCodeExpire = AppCache.get("verifyCodeExpire");

    private static final String redisCacheId = "181/2AWNX/C6";

    /**
     * Holds request counters as numeric strings under tenant id plus account, always written with
     * 180 as the timeout argument.
     */
    private IAppCache cache = AppCache.get(redisCacheId);

    @Override
    public void initialize() {
        // Ties the progress bar, the getmsg button and the html panel together through the shared
        // utility; registerListener makes the same call again.
        PbdRegCommonUtils.addOnProgressListener(this, "progressbarap", "getmsg", "htmlap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setStatusVisible(true);
        // The agree parameter is compared through toString, so both a Boolean true and the string
        // "true" match; the checkbox is then locked so an agreement given by the caller cannot be
        // unticked.
        Map<String, Object> customParams = getView().getFormShowParameter().getShowParameter().getCustomParams();
        Object agree = customParams.get("agree");
        if (Objects.nonNull(agree) && "true".equals(agree.toString())) {
            getView().getModel().setValue("isagreed", agree);
            getView().setEnable(Boolean.FALSE, "isagreed");
        }
    }

    /**
     * Acts only when isInit is true, hiding the name/number status markers and the progress and
     * html panels.
     */
    private void setStatusVisible(boolean isInit) {
        if (isInit) {
            getView().setVisible(Boolean.FALSE, "namefail", "namesuccess", "nofail", "nosuccess", "htmlap", "progressbarap");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setLogo();
    }

    /**
     * 通过租户中心，动态获取租户logo
     */
    private void setLogo() {
        try {
            String value = LoginMCServiceUtil.getMcData("_tenant_login_config_values_");
            // A null or empty config string ends here with no logo change and no tip; only an
            // exception from the lookup or parsing shows the notification.
            if(!StringUtils.isNotEmpty(value)) {
                return;
            }
            // The config is read as a flat JSON map; its lefttoplogoimg entry is a stored image
            // path, turned into a real path and then into a full URL.
            HashMap<String, String> resultMap = (HashMap<String, String>) SerializationUtils.fromJsonString(value, HashMap.class);
            if (resultMap != null) {
                FileService imageFileService = FileServiceFactory.getImageFileService();
                String realPath = imageFileService.getRealPath(resultMap.get("lefttoplogoimg"));
                if (StringUtils.isNotBlank(realPath)) {
                    realPath = UrlService.getImageFullUrl(realPath);
                    Image imageap = this.<Image>getControl("imageap");
                    if (imageap != null) {
                        imageap.setUrl(realPath);
                    }
                }
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("调用租户管理中心失败，无有效数据。", "PbdAccessRegisterEditPlugin_0", "scm-pbd-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("agreement", "close");
        Button getMsg = this.getView().getControl("getmsg");
        getMsg.addClickListener(this);
        PbdRegCommonUtils.addOnProgressListener(this, "progressbarap", "getmsg", "htmlap");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Only the getmsg button is checked; validateInfo sets the event's cancel flag to true on
        // any failing path and to false on success.
        if (StringUtils.equals("getmsg", source.getKey())) {
            validateInfo(evt);
        }
    }

    /**
     * 校验信息
     */
    private void validateInfo(EventObject evt) {
        // Starts as true so every path that does not reach the success branch ends with the event
        // cancelled.
        boolean isFail = true;
        String number = this.getModel().getValue("number").toString();
        String resMsg = "";
        Map<String, Object> resMap = null;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // For adm_accessregister the account comes from email, or from phone when verifytype is
        // "1"; other entities keep the number field. Examples: "+86-13812345678" gives
        // "13812345678", "+852-12345678" gives "852-12345678".
        if ("adm_accessregister".equals(dataEntity.getDataEntityType().getName())) {
            Object verifytype = dataEntity.get("verifytype");
            String phone = dataEntity.getString("phone");
            number = dataEntity.getString("email");
            if ("1".equals(verifytype)) {
                if (StringUtils.isNotEmpty(phone)) {
                    if (phone.contains("+86")) {
                        number = StringUtils.replace(phone, "+86-", "");
                    } else {
                        number = StringUtils.replace(phone, "+", "");
                    }
                } else {
                    number = phone;
                }
            }
            // 判定非空性
            if (StringUtils.isEmpty(number)) {
                String msg = ResManager.loadKDString("请按要求填写“邮箱”。", "PbdAccessRegisterEditPlugin_9", "scm-pbd-formplugin", new Object[0]);
                if ("1".equals(verifytype)) {
                    msg = ResManager.loadKDString("请按要求填写“手机号”。", "PbdAccessRegisterEditPlugin_10", "scm-pbd-formplugin", new Object[0]);
                }
                this.getView().showTipNotification(msg);
                if (evt instanceof BeforeClickEvent) {
                    ((BeforeClickEvent) evt).setCancel(isFail);
                } else if (evt instanceof BeforeDoOperationEventArgs) {
                    ((BeforeDoOperationEventArgs) evt).setCancel(isFail);
                }
                return;
            }
        }
        if (StringUtils.isEmail(number) || StringUtils.isPhoneNumberValid(number) || (Boolean) (resMap = PbdRegCommonUtils.isPhone(number)).get("succed")) {
            // isRegisterPhoneBusy runs first, so the counter is raised even for an event that is
            // not a click; only click events are cancelled here.
            if (isRegisterPhoneBusy(number) && evt instanceof BeforeClickEvent) {
                this.getView().showTipNotification(ResManager.loadKDString("操作频繁，请稍后再试。", "PbdAccessRegisterEditPlugin_1", "scm-pbd-formplugin", new Object[0]));
                ((BeforeClickEvent) evt).setCancel(true);
                return;
            }
            // 点击获取验证码
            Map<String, Object> resultMap = getMsgValid(number, verifyCodeExpire);
            // success is false when the account is blank, badly formed, or still has a cached
            // code; the message explains which.
            if ((Boolean) resultMap.get("success")) {
                // 成功，不cancel
                isFail = false;
            } else {
                this.getView().showMessage(resultMap.get("msg").toString());
            }

        } else {
            resMsg = resMap.get("message").toString();
            this.getView().showTipNotification(resMsg);
        }
        // A passing check leaves isFail false, so the click proceeds to click().
        if (evt instanceof BeforeClickEvent) {
            ((BeforeClickEvent) evt).setCancel(isFail);
        } else if (evt instanceof BeforeDoOperationEventArgs) {
            ((BeforeDoOperationEventArgs) evt).setCancel(isFail);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "getmsg")) {
            String verifyCodeFormId = "adm_getverifycodeimg";
            // The callback id "verifycode" is what routes the modal's close to closedCallBack.
            OpenFormUtil.openDynamicPage(this.getView(), verifyCodeFormId, ShowType.Modal, null, new CloseCallBack(this, "verifycode"));
        }
    }

    /**
     * 验证信息
     */
    public static Map<String, Object> getMsgValid(String account, IAppCache verifyCodeExpire) {
        // Starts as success and switches to false with a StringBuilder message (callers use
        // toString) in three cases: blank account, bad format, or a cached code.
        Map<String, Object> resultMap = new HashMap(8);
        resultMap.put("success", true);

        StringBuilder msg = new StringBuilder();

        if (StringUtils.isNotBlank(account)) {
            // 去除区号
            if (account.contains("+86")) {
                // The "+86" and a hyphen after it are dropped, e.g. "+8613812345678" and
                // "+86-13812345678" both give "13812345678".
                account = account.replaceFirst("\\+86-?", "");
            }
            // Any string with a hyphen counts as well formed, e.g. "852-12345678". The cache
            // lookup uses the stripped account, so "+86-13812345678" and "13812345678" share one
            // entry.
            if (StringUtils.isEmail(account) || StringUtils.isPhoneNumberValid(account) || account.contains("-")) {
                if (verifyCodeExpire.get(account, String.class) != null) {
                    msg.append(ResManager.loadKDString("验证码仍有效，无需再次获取。", "PbdAccessRegisterEditPlugin_2", "scm-pbd-formplugin", new Object[0]));
                    resultMap.put("success", false);
                    resultMap.put("msg", msg);
                }
            } else {
                msg.append(ResManager.loadKDString("手机号/邮箱输入错误。", "PbdAccessRegisterEditPlugin_3", "scm-pbd-formplugin", new Object[0]));
                resultMap.put("success", false);
                resultMap.put("msg", msg);
            }
        } else {
            msg.append(ResManager.loadKDString("请输入手机号/邮箱。", "PbdAccessRegisterEditPlugin_4", "scm-pbd-formplugin", new Object[0]));
            resultMap.put("success", false);
            resultMap.put("msg", msg);
        }

        return resultMap;
    }

    /**
     * 判断手机号请求是否频繁；
     */
    private boolean isRegisterPhoneBusy(String phone) {
        // Trace: no entry writes "1" and passes; a stored "3" writes "4" and passes; a stored "6"
        // becomes 7 > 6 and returns true without writing. So six requests pass, and each accepted
        // one restarts its timeout. A non-numeric value is treated like no entry and reset to "1".
        String tenantId = RequestContext.get().getTenantId();
        String key = tenantId + phone;

        String value = cache.get(key, String.class);
        if (StringUtils.isNotBlank(value) && StringUtils.isNumeric(value)) {
            int time = Integer.parseInt(value);
            if (++time > 6) {
                return true;
            } else {
                cache.put(key, String.valueOf(time), 180);
            }
        } else {
            cache.put(key, String.valueOf(1), 180);
        }
        return false;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("verifycode".equals(closedCallBackEvent.getActionId())) {
            // Derives the account like validateInfo, but here verifytype "2" selects email and any
            // other value selects phone.
            String number = this.getModel().getValue("number").toString();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (dataEntity.getDataEntityType().getName().equals("adm_accessregister")) {
                String verifytype = dataEntity.getString("verifytype");
                if ("2".equals(verifytype)) {
                    number = dataEntity.getString("email");
                } else {
                    String phone = dataEntity.getString("phone");
                    if (phone.contains("+86")) {
                        number = StringUtils.replace(phone, "+86-", "");
                    } else {
                        number = StringUtils.replace(phone, "+", "");
                    }
                }
            }

            String tenantId = RequestContext.get().getTenantId();
            String key = tenantId + number;

            // This reads the same counter that isRegisterPhoneBusy raised in beforeClick, without
            // raising it again. With no numeric entry, no code is sent.
            String value = cache.get(key, String.class);
            if (StringUtils.isNotBlank(value) && StringUtils.isNumeric(value)) {
                int time = Integer.parseInt(value);
                if (time > 6) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作频繁，请稍后再试。", "PbdAccessRegisterEditPlugin_1", "scm-pbd-formplugin", new Object[0]));
                } else {
                    // Rewriting the unchanged count restarts its timeout without raising it;
                    // beforeClick has already raised it.
                    cache.put(key, String.valueOf(time), 180);

                    // A null return means the captcha closed without a result, so no code is sent.
                    Object returnData = closedCallBackEvent.getReturnData();
                    if (Objects.nonNull(returnData)) {
                        PbdRegCommonUtils.getMsg(this, verifyCodeExpire, ResManager.loadKDString("注册", "PbdAccessRegisterEditPlugin_5", "scm-pbd-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationArgs) {
        super.beforeDoOperation(beforeDoOperationArgs);
        // Only the "submit" operation is checked; every other key passes untouched.
        String operateKey = ((AbstractOperate) beforeDoOperationArgs.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
                // 用户注册提交时，检查表单信息
                // 检查用户名不能为administrator
                String name = this.getModel().getValue("name").toString();
                // The comparison ignores case, so "Administrator" is refused too.
                if (StringUtils.equalsIgnoreCase("administrator", name)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能注册用户名为“administrator”的用户。", "PbdAccessRegisterEditPlugin_6", "scm-pbd-formplugin", new Object[0]));
                    beforeDoOperationArgs.setCancel(true);
                    return;
                }
                //检查手机号/邮箱及验证码
                boolean isSucced = true;
                String number = "";
                // Outside adm_accessregister, spaces are stripped from number and written back to
                // the model before any check.
                if (!"adm_accessregister".equals(this.getModel().getDataEntityType().getName())) {
                    Object numberobj = this.getModel().getValue("number");
                    if (numberobj != null) {
                        this.getModel().setValue("number", numberobj.toString().replace(" ", ""));
                    }
                    number = this.getModel().getValue("number").toString();
                    // formatPhone rewrites only the model field; the local number keeps its
                    // earlier value, and that is what the next steps check.
                    if (!(StringUtils.isBlank(number) || StringUtils.isEmail(number) || StringUtils.isPhoneNumberValid(number))) {
                        //补
                        formatPhone();
                    }

                    if (StringUtils.isNotBlank(number)) {
                        // 去除区号
                        if (number.contains("+86")) {
                            // The same cut as in getMsgValid: "+86" and a hyphen after it are dropped.
                            number = number.replaceFirst("\\+86-?", "");
                        }
                        if (StringUtils.isEmail(number)) {
                            isSucced = true;
                        } else if (StringUtils.isPhoneNumberValid(number)) {
                            isSucced = true;
                        } else {
                            // 验证手机号
                            formatPhone();
                            // isPhone runs on the reformatted model value; when it fails, it is
                            // called again just to read the message.
                            if ((Boolean) PbdRegCommonUtils.isPhone(this.getModel().getValue("number").toString()).get("succed")) {
                                isSucced = true;
                            } else {
                                this.getView().showMessage(PbdRegCommonUtils.isPhone(this.getModel().getValue("number").toString()).get("message").toString());
                                isSucced = false;
                            }
                        }
                    }
                    // A blank account adds its own message and marks the submit as failed.
                    if (number == null || number.trim().equals("")) {
                        this.getView().showMessage(ResManager.loadKDString("账号不能为空。", "PbdAccessRegisterEditPlugin_7", "scm-pbd-formplugin", new Object[0]));
                        isSucced = false;
                    }
                } else {
                    // For adm_accessregister the account is derived as in validateInfo, with no
                    // format check on submit.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    Object verifytype = dataEntity.get("verifytype");
                    number = dataEntity.getString("email");
                    if ("1".equals(verifytype)) {
                        String phone = dataEntity.getString("phone");
                        if (phone.contains("+86")) {
                            number = StringUtils.replace(phone, "+86-", "");
                        } else {
                            number = StringUtils.replace(phone, "+", "");
                        }
                    }
                }

                StringBuilder msg = new StringBuilder();
                // The lookup key is the same normalised account that getMsgValid checked, so a
                // code cached for "13812345678" matches input "+86-13812345678". An expired code
                // gives null to validateVerycode.
                String validate = this.getModel().getValue("validate").toString();
                // 验证验证码的有效性
                String info = PbdRegCommonUtils.validateVerycode(verifyCodeExpire.get(number, String.class), validate);
                if (StringUtils.isNotBlank(info)) {
                    isSucced = false;
                    this.getView().showMessage(info);
                }
                // 表单信息不符合要求，阻止提交
                if (!isSucced) {
                    this.getView().showMessage(ResManager.loadKDString("注册资料不符合要求，请查看详情。", "PbdAccessRegisterEditPlugin_8", "scm-pbd-formplugin", new Object[0]), msg.toString(), MessageTypes.Permission);
                }
                if (!isSucced) {
                    beforeDoOperationArgs.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 对手机号进行补全格式化
     */
    private void formatPhone() {
        // Counts the hyphens, drops a leading "86-", then removes every hyphen but the last.
        // Example: "86-852-1234-5678" has 3 hyphens and becomes "852-1234-5678" with 2; one
        // removal gives "8521234-5678".
        String number = this.getModel().getValue("number").toString();
        if (StringUtils.isNotBlank(number)) {
            int charnum = 0;
            for (int i = 0; i < number.length(); i++) {
                if (number.charAt(i) == '-') {
                    charnum++;
                }
            }
            if (charnum != 0) {
                String[] split = number.split("-", 2);
                if (split[0].equals("86")) {
                    number = number.substring(3);
                    charnum--;
                }
            }
            for (int i = 0; i < (charnum - 1); i++) {
                int index = number.indexOf('-');
                number = number.substring(0, index) + number.substring(index + 1);
            }
            // The result goes back into the model and the field is refreshed, so later reads of
            // number see the reformatted value.
            this.getModel().setValue("number", number);
            this.getView().updateView("number");
        }
    }

}
