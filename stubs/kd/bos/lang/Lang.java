/* Stand-in for the host platform's languages. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
