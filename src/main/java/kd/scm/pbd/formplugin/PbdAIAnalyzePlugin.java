/*
 * Form plugin that streams AI analysis text into the custom control cc_md over a per-page
 * websocket push channel. On new data it hands the control optional preset content and title plus
 * a websocket URL whose identifytype is the page ID. After the ai_analyze operation it blanks the
 * control, shows it and requests the cli_ai_analyze client callback. When that callback arrives it
 * calls the AI service and pushes each streamed message to the same page ID, so the URL and every
 * send must agree on that key.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.ai.sdk.model.agent.AgentMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.url.UrlService;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.ai.model.PbdAIInvokeParam;
import kd.scm.pbd.business.ai.model.PbdAIInvokeResponse;
import kd.scm.pbd.business.ai.service.PbdAIService;

public class PbdAIAnalyzePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(PbdAIAnalyzePlugin.class);

    public static final String PARAM_DEFAULT_CONTENT = "defaultContent";
    public static final String PARAM_TITLE = "title";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The control registered as cc_md must be a CustomControl, or this cast throws.
        CustomControl ccMd = (CustomControl) getControl("cc_md");

        Map<String, Object> data = new HashMap<>();
        String defaultContent = (String)getView().getFormShowParameter().getCustomParam(PARAM_DEFAULT_CONTENT);
        if (StringUtils.isNotBlank(defaultContent)) {
            data.put(PARAM_DEFAULT_CONTENT, defaultContent);
            // With preset content the invoke area is hidden, so the control only displays that
            // text.
            getView().setVisible(false, "flex_ai_invoke");
        }
        String title = (String)getView().getFormShowParameter().getCustomParam(PARAM_TITLE);
        if (StringUtils.isNotBlank(title)) {
            data.put(PARAM_TITLE, title);
        }

        // Always set, even when the domain URL has no http or https prefix.
        data.put("websocketUrl", getWebSocketURL());

        log.info("afterCreateNewData.data:" + JSONObject.toJSONString(data));

        ccMd.setData(data);
    }

    private String getWebSocketURL() {
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        String identifyType = getIdentifyType();
        String tenantSessionKey = "KERPSESSIONID" + RequestContext.get().getTenantCode();
        String webSocketURL = "";
        if (webUrl.startsWith("https")) {
            webSocketURL = webUrl.replace("https://", "wss://") + "/msgwatch/" ;
        } else if (webUrl.startsWith("http")) {
            webSocketURL = webUrl.replace("http://", "ws://") + "/msgwatch/" ;
        }

        // Appended in every case; with an unrecognised scheme the URL is only this query string,
        // e.g. ?identifytype=<pageId>&tenantsessionkey=KERPSESSIONID<tenantCode>.
        webSocketURL += "?identifytype=" + identifyType + "&tenantsessionkey=" + tenantSessionKey;

        return webSocketURL;
    }

    private String getIdentifyType() {
        // 以页面ID作为消息推送的identifyType
        return getView().getPageId();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("ai_analyze".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 先清空内容
            Map<String, Object> dataMap = new HashMap<>();
            // A single space with action replace overwrites earlier output; later pushes carry
            // only content.
            dataMap.put("content", " ");dataMap.put("action", "replace");
            MsgSendFactory.getSender().send(getIdentifyType(), JSONObject.toJSONString(dataMap));

            // The AI call itself runs in clientCallBack when the client answers with this name.
            getView().addClientCallBack("cli_ai_analyze");
            getView().setVisible(true, "cc_md"); // 显示AI对话框
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        if ("cli_ai_analyze".equals(e.getName())) {

            PbdAIService aiService = PbdBusinessFactory.serviceOf(PbdAIService.class);

            PbdAIInvokeParam aiInvokeParam = getAiInvokeParam();
            // Without aiInvokeParam nothing further is pushed and the control keeps the blank
            // content.
            if (aiInvokeParam == null) {
                return;
            }
            PbdAIInvokeResponse response = aiService.invoke(aiInvokeParam);

            Stream<AgentMessage> agentMessageStream = response.getAgentMessageStream();

            // forEach consumes the stream on this thread, so each message is pushed as soon as the
            // stream yields it.
            agentMessageStream.forEach(
                    message -> {
                        Map<String, Object> dataMap = new HashMap<>();
                        // A message can match more than one of these checks; each match sends its
                        // own push.
                        if (message.isMultiMsg()) {
                            AgentMessage.MultiMsgData data = (AgentMessage.MultiMsgData) message.getData();
                            // The map is reused: each element overwrites content and is sent
                            // separately, so two elements make two pushes.
                            for (AgentMessage.MessageElement msg : data.getMsgList()) {
                                dataMap.put("content", msg.getValue());
                                MsgSendFactory.getSender().send(getIdentifyType(), JSONObject.toJSONString(dataMap));
                            }
                        }
                        if (message.isChat()) {
                            AgentMessage.ChatData data = (AgentMessage.ChatData) message.getData();
                            dataMap.put("content",data.getMessage());
                            MsgSendFactory.getSender().send(getIdentifyType(), JSONObject.toJSONString(dataMap));
                        }
                        if (message.isError()) {
                            log.error("clientCallBack.msg error:" + JSONObject.toJSONString(message));
                            AgentMessage.ErrorData data = (AgentMessage.ErrorData) message.getData();
                            // The error description is shown to the user in place of analysis
                            // text.
                            dataMap.put("content",data.getDesc());
                            MsgSendFactory.getSender().send(getIdentifyType(), JSONObject.toJSONString(dataMap));
                        }
                    }
            );
        }
    }

    private PbdAIInvokeParam getAiInvokeParam() {
        String aiInvokeParamJson = (String)getView().getFormShowParameter().getCustomParam("aiInvokeParam");
        log.info("aiInvokeParamJson:"+aiInvokeParamJson);
        // A blank parameter yields null; malformed JSON makes parseObject throw instead.
        if (StringUtils.isNotBlank(aiInvokeParamJson)) {
            return JSONObject.parseObject(aiInvokeParamJson, PbdAIInvokeParam.class);
        }
        return null;
    }

}
