/* Stand-in for the host platform's text in several languages: the texts by language number. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    /** The text in the current language. */
    public LocaleString(String value) {
        put(Lang.get().toString(), value);
    }

    public String getLocaleValue() {
        return get(Lang.get().toString());
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    /** The text in the current language, empty when none. */
    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
