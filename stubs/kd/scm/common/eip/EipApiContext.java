/* Replacement for the maker's integration platform (EIP) client: the API to call and the API configuration it calls with. */
package kd.scm.common.eip;

import kd.bos.dataentity.entity.DynamicObject;

public class EipApiContext {

    private String apiName;
    private DynamicObject apiConfig;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public DynamicObject getApiConfig() {
        return apiConfig;
    }

    public void setApiConfig(DynamicObject apiConfig) {
        this.apiConfig = apiConfig;
    }
}
