/* Stand-in for the host platform's show parameter of a list: the bill it lists, its app and its filters, the organisation whose rights it uses, single or multiple pick, the rows picked before and the ids it is linked to. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private String appId;
    private boolean multiSelect;
    private long useOrgId;
    private Object[] selectedRows = new Object[0];
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** A list shows in the platform's list form unless it is given another. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The ids of the rows picked before, picked again when the list opens. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    public List<Object> getLinkQueryPkIdCollection() {
        return linkQueryPkIds;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
