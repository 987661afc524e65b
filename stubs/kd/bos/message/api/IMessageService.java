/* Stand-in for the host platform's message service. */
package kd.bos.message.api;

public interface IMessageService {

    void sendYzjMessage(YzjMessageInfo message);
}
