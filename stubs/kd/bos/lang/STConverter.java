/* Stand-in for the host platform's converter of simplified to traditional Chinese, handed on to ICU4J. */
package kd.bos.lang;

import com.ibm.icu.text.Transliterator;

public class STConverter {

    public static String sc2tc(String text) {
        return text == null ? null : Transliterator.getInstance("Hans-Hant").transliterate(text);
    }
}
