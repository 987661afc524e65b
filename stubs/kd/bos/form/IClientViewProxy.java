/* Stand-in for the host platform's proxy of the client's view: a field property set, or a control's client method called, is recorded on the view. */
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
