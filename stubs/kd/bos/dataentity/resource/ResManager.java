/* Stand-in for the host platform's resource manager: gives the text it is given, with {0}-style (loadKDString) or %1-style (loadResFormat) arguments filled in. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        for (int i = args == null ? 0 : args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return loadKDString(text, resourceId, systemType, args);
    }
}
