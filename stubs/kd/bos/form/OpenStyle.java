/* Stand-in for the host platform's open style of a shown form: how and where it shows. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class OpenStyle {

    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private Map<String, Object> custParam = new HashMap<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public Map<String, Object> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, Object> custParam) {
        this.custParam = custParam;
    }
}
