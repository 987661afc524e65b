/* Stand-in for the host platform's query of an application's custom parameters: the app and the keys. */
package kd.bos.entity.param;

import java.util.Set;

public class AppCustomParam {

    private String appId;
    private Set<String> searchKeySet;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }

    public void setSearchKeySet(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
