/* Replacement for the maker's data-handling library: the arguments of a data-handling message, read from JSON. */
package kd.scm.common.helper.scdatahandle.args;

public class ScDataHandleArgs {
}
