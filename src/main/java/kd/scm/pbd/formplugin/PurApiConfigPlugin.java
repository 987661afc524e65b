package kd.scm.pbd.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.api.IMessageService;
import kd.bos.message.api.YzjMessageInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.eip.EipApiContext;
import kd.scm.common.eip.EipApiFactory;
import kd.scm.common.eip.IEipApiService;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 描述 : 接口配置插件
 */
public class PurApiConfigPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only modify, save and submit reach the stamping below; other keys return untouched, and
        // a rejected save returns after cancelling, so nothing is stamped.
        switch (operateKey) {
            case "modify":
            case "save":
                String ip = (String) this.getModel().getValue("ip");
                if (ip != null && !ip.isEmpty() && (ip.startsWith("https://") || ip.startsWith("http://"))) {
                    break;
                }
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadResFormat(ResManager
                                .loadKDString("ip地址为空或格式不对，请以{0}或{1}开头。",
                                        "PurApiConfigPlugin_0", "scm-pbd-formplugin", new Object[0]),
                        "PurApiConfigPlugin_0", "scm-pbd-formplugin"
                        , new Object[0]), "http://", "https://"));
                args.setCancel(true);
                return;
            case "submit":
                break;
            default:
                return;
        }
        model.setValue("modifier", userId);
        model.setValue("modifytime", TimeServiceHelper.now());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        switch (key) {
            case "bar_connect":
                // The login call uses the form's current data entity, so the test runs with the
                // values on screen even before they are saved.
                EipApiContext context = new EipApiContext();
                context.setApiName("login");
                context.setApiConfig(this.getModel().getDataEntity());
                IEipApiService service = EipApiFactory.create(context);
                String token = null;
                String errorMsg = ResManager.loadKDString("未返回令牌", "PurApiConfigPlugin_5", "scm-pbd-formplugin", new Object[0]);
                try {
                    // Only KDBizException is caught, and its message replaces the default text;
                    // other exceptions leave the click handler.
                    token = service.process(null);
                } catch (KDBizException e) {
                    errorMsg = e.getMessage();
                }
                // A null or empty token counts as failure. With no exception, the message says that
                // no token came back.
                if (StringUtils.isEmpty(token)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("测试连接失败,失败原因：%s。"
                            , "PurApiConfigPlugin_4", "scm-pbd-formplugin", new Object[0]), errorMsg));//测试连接失败,失败原因：%s。
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功。"
                            , "PurApiConfigPlugin_2", "scm-pbd-formplugin", new Object[0]));//测试连接成功
                }
                break;
            case "bar_testmessage":
                // Runs only when ApiConfigUtil reports an older message configuration; the one
                // receiver is the current user, whose id is parsed with Long.valueOf.
                if (ApiConfigUtil.hasOldMsgConfig()) {
                    YzjMessageInfo yzjMsg = new YzjMessageInfo();
                    yzjMsg.setPubAcctCode("YOUR_PUB_ACCT_CODE");
                    yzjMsg.setPubAccKey("YOUR_PUB_ACC_KEY");

                    List<Long> receiverList = new ArrayList<>();
                    receiverList.add(Long.valueOf(RequestContext.get().getUserId()));

                    yzjMsg.setContent(ResManager.loadKDString("打开订单消息测试！",
                            "PurApiConfigPlugin_3", "scm-pbd-formplugin", new Object[0]));//替换为发送的正文
                    yzjMsg.setReceiverList(receiverList);
                    yzjMsg.setToAllUser(Boolean.FALSE);
                    ServiceFactory.getService(IMessageService.class).sendYzjMessage(yzjMsg);
                }
                break;
        }
    }
}
