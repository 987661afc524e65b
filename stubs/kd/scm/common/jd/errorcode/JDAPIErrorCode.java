/* Replacement for the maker's JD API error codes. */
package kd.scm.common.jd.errorcode;

import kd.bos.exception.ErrorCode;

public class JDAPIErrorCode {

    public static final ErrorCode INVOKE_JD_FAILED = new ErrorCode("invokeJDFailed", "调用京东标品失败：{0}");
}
