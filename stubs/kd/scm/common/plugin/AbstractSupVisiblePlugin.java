/*
 * Replacement for the maker's shared base of supplier forms whose content sections show or hide:
 * before binding it applies the defaults, then the sections of the effective registration scheme
 * (queryRfi), then what the subclass adds. Each map names sections (keys) and whether they show.
 */
package kd.scm.common.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;

public abstract class AbstractSupVisiblePlugin extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        defaultVisible();
        Map<String, Boolean> rfi = queryRfi();
        if (!rfi.isEmpty()) {
            setvisible(rfi);
        }
        extendSetVisible();
    }

    public void defaultVisible() {
    }

    public Map<String, Boolean> queryRfi() {
        return new HashMap<>();
    }

    protected void extendSetVisible() {
    }

    public void setvisible(Map<String, Boolean> visibles) {
        visibles.forEach((key, visible) -> getView().setVisible(visible, key));
    }
}
