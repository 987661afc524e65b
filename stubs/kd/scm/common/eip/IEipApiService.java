/* Replacement for the maker's integration platform (EIP) client: one API of the platform. */
package kd.scm.common.eip;

public interface IEipApiService {

    <T> T process(Object params);
}
