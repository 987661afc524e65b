/* Stand-in for the host platform's log factory: writes to standard error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message, Object... args) { write("INFO", message, args); }

            public void warn(String message, Object... args) { write("WARN", message, args); }

            public void error(String message, Object... args) { write("ERROR", message, args); }

            public void error(Throwable error) { write("ERROR", String.valueOf(error)); }

            private void write(String level, String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println(level + " " + type.getSimpleName() + ": " + message);
            }
        };
    }
}
