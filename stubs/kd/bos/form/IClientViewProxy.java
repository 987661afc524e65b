/* Stand-in for the host platform's proxy of the client's view: a field property set is recorded on the view. */
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
