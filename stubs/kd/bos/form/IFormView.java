/* Stand-in for the host platform's form view, as the plug-ins call it. */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    String getEntityId();

    IDataModel getModel();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void addClientCallBack(String name);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void addService(Class<?> type, Object service);

    <T> T getService(Class<T> type);

    /** Keys whose control the plug-ins give in onGetControl. */
    void addCustomControls(String... keys);

    void returnDataToParent(Object data);

    void updateControlMetadata(String key, java.util.Map<String, Object> config);

    void sendFormAction(IFormView view);

    void close();

    /** The open view of that page id; null when there is none. */
    IFormView getView(String pageId);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    String getPageId();

}
