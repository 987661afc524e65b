/*
 * Shows an analysis page in the "iframe" control, opened either for a monitor scheme with a bill
 * and form, or for one monitor result. The ids come from the form's custom parameters when it is
 * created, or later as a JSON string the client sends back through the "aiparams" callback. Both
 * paths end in the same two loaders, and each loader creates a new assistant session and puts its
 * id in the page URL. The loaders keep their ids in the page cache, so the "reanalyze" operation
 * can reload the page and then refresh the parent page recorded by handleAiParams.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.session.CreateSessionRequest;
import kd.ai.sdk.model.session.CreateSessionResponse;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

public class PbdMonitorResAnalyzePlugin extends AbstractFormPlugin {

  /**
   * Assistant id sent with every session request made by showAnalyzeView and
   * showAnalyzeViewByResultId.
   */
  private static final Long ASSISTANTID = 2328281193755304960L;

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    Object monitorResultId = showParameter.getCustomParam("monitorResultId");
    Object monitorSchemeId = showParameter.getCustomParam("monitorSchemeId");
    String billId = (String) showParameter.getCustomParam("billId");
    // The scheme id wins: when both monitorSchemeId and monitorResultId are passed, only the
    // scheme view loads. "aiparams" is read only when neither id is present.
    if(monitorSchemeId != null) {
      String formId = (String) showParameter.getCustomParam("formId");
      this.showAnalyzeView(String.valueOf(monitorSchemeId), billId, formId);
      return;
    }
    if(monitorResultId != null) {
      this.showAnalyzeViewByResultId(String.valueOf(monitorResultId), billId);
      return;
    }

    String aiParamJson = (String) showParameter.getCustomParam("aiparams");
    if(StringUtils.isNotBlank(aiParamJson)) {
      this.handleAiParams(aiParamJson);
    }

  }

  /**
   * Stores parentPageId first so refreshParentPage can find the calling page later, then prefers
   * monitorResultIds over monitorSchemeId. monitorResultIds is itself a JSON array string, so
   * ["101","102"] loads result 101 only. An empty array loads nothing and does not fall back to
   * the scheme.
   */
  private void handleAiParams(String aiParamJson) {
    JSONObject aiParamJo = JSON.parseObject(aiParamJson);
    Object monitorSchemeId = aiParamJo.get("monitorSchemeId");
    String billId = aiParamJo.getString("billId");
    String formId = aiParamJo.getString("formId");
    String parentPageId = aiParamJo.getString("parentPageId");
    if(StringUtils.isNotBlank(parentPageId)) {
      this.getPageCache().put("parentPageId", parentPageId);
    }
    String monitorResultIds = aiParamJo.getString("monitorResultIds");
    if(StringUtils.isNotBlank(monitorResultIds)) {
      List<String> monitorResultList =
          SerializationUtils.fromJsonStringToList(monitorResultIds, String.class);
      if(!ObjectUtils.isEmpty(monitorResultList)) {
        this.showAnalyzeViewByResultId(monitorResultList.get(0), billId);
      }
    } else if(monitorSchemeId != null) {
      this.showAnalyzeView(String.valueOf(monitorSchemeId), billId, formId);
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this registration, click never receives events from vector_close and the close icon
    // does nothing.
    this.addClickListeners("vector_close");
  }

  public void clientCallBack(ClientCallBackEvent e) {
    if("aiparams".equals(e.getName())) {
      Map<String, Object> param = e.getParam();
      // The client puts the aiparams JSON under the key "actonResult". A blank value is ignored
      // and the iframe keeps its current page.
      String aiParamJson = (String) param.get("actonResult");
      if(StringUtils.isNotBlank(aiParamJson)) {
        this.handleAiParams(aiParamJson);
      }
    }

  }

  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // The two cached ids are checked independently. If this page has loaded both a scheme view and
    // a result view, both loaders run here, each creates a new session, and the result view, set
    // last, is the one left in the iframe. refreshParentPage runs even without a result id; in
    // that case it only triggers the parent's refresh.
    if("reanalyze".equals(afterDoOperationEventArgs.getOperateKey())) {
      String monitorSchemeId = this.getView().getPageCache().get("monitorSchemeId");
      String billId = this.getView().getPageCache().get("billId");
      if(monitorSchemeId != null) {
        String formId = this.getView().getPageCache().get("formId");
        this.showAnalyzeView(monitorSchemeId, billId, formId);
      }
      String monitorResultId = this.getView().getPageCache().get("monitorResultId");
      if(StringUtils.isNotBlank(monitorResultId)) {
        this.showAnalyzeViewByResultId(monitorResultId, billId);
      }

      this.refreshParentPage(monitorResultId);
    }

  }

  /**
   * Writes the result's current control result into the parent's page cache under "ctrlresult"
   * before it invokes the parent's "refresh" operation, so the parent reads the new value while
   * refreshing. If the parent id is not cached or the view is gone, nothing happens.
   */
  private void refreshParentPage(String monitorResultId) {
    String parentPageId = this.getView().getPageCache().get("parentPageId");
    if(StringUtils.isNotBlank(parentPageId)) {
      IFormView parentPage = this.getView().getView(parentPageId);
      if(parentPage != null) {
        if(StringUtils.isNotBlank(monitorResultId)) {
          Map<Object, PbdMonitorCtrlResult> ctrlResultMap =
              PbdMonitorUtil.getCtrlResultByTargetIds(
                  Collections.singletonList(monitorResultId));
          PbdMonitorCtrlResult ctrlResult =
              ctrlResultMap.get(monitorResultId);
          // If the util returns no entry for this id, the parent's cached "ctrlresult" stays as it
          // was, but the refresh below still runs.
          if(ctrlResult != null) {
            parentPage.getPageCache().put("ctrlresult",
                SerializationUtils.toJsonString(ctrlResult));
          }
        }

        parentPage.invokeOperation("refresh");
        // The refresh is queued on the parent view; sendFormAction sends those queued actions out
        // with this view's response.
        this.getView().sendFormAction(parentPage);
      }
    }

  }

  /**
   * Builds the URL by plain concatenation, so a null billId or formId becomes the text "null" in
   * the query string. The three ids cached afterwards are what afterDoOperation reads on
   * "reanalyze". An earlier monitorResultId entry is not removed.
   */
  private void showAnalyzeView(String monitorSchemeId, String billId, String formId) {
    SDKClient client = SDKClient.create();
    CreateSessionRequest sessionRequest =
        CreateSessionRequest.builder().assistantId(ASSISTANTID).build();
    CreateSessionResponse sessionResponse = client.getSessionService().createSession(sessionRequest);
    String sessionId = sessionResponse.getSessionId();
    String url = UrlService.getDomainContextUrl()
        + "/kingdee/scm/riskagent/riskagent.html?monitorSchemeId=" + monitorSchemeId + "&billId="
        + billId + "&formId=" + formId + "&sessionId=" + sessionId;
    IFrame control = (IFrame) this.getControl("iframe");
    control.setSrc(url);
    this.getView().getPageCache().put("billId", billId);
    this.getView().getPageCache().put("formId", formId);
    this.getView().getPageCache().put("monitorSchemeId", String.valueOf(monitorSchemeId));
  }

  /**
   * Only sessionId and monitorResultId go into the URL. billId is cached for "reanalyze" but is
   * not sent to the page.
   */
  private void showAnalyzeViewByResultId(String monitorResultId, String billId) {
    SDKClient client = SDKClient.create();
    CreateSessionRequest sessionRequest =
        CreateSessionRequest.builder().assistantId(ASSISTANTID).build();
    CreateSessionResponse sessionResponse = client.getSessionService().createSession(sessionRequest);
    String sessionId = sessionResponse.getSessionId();
    String url =
        UrlService.getDomainContextUrl() + "/kingdee/scm/riskagent/riskagent.html?sessionId="
            + sessionId + "&monitorResultId=" + monitorResultId;
    IFrame control = (IFrame) this.getControl("iframe");
    control.setSrc(url);
    this.getView().getPageCache().put("monitorResultId", monitorResultId);
    this.getView().getPageCache().put("billId", billId);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = (Control) evt.getSource();
    // Only vector_close is handled; clicks on other controls just reach the superclass.
    if("vector_close".equals(control.getKey())) {
      this.getView().close();
    }

  }
}
