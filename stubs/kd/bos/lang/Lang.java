/* Stand-in for the host platform's languages. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    /** The platform's default language. */
    public static Lang defaultLang() {
        return zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
