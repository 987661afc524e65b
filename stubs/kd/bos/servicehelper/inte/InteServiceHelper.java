/* Stand-in for the host platform's language service: the enabled languages are the store's inte_enabledlang records (number, name). */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject lang : Store.query("inte_enabledlang")) {
            langs.add(new EnabledLang(lang.getString("number"), lang.getString("name")));
        }
        return langs;
    }
}
