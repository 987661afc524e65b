/* Stand-in for the host platform's string helpers of its login module, handed on to commons-lang3. */
package kd.bos.login.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
