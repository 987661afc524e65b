/* Stand-in for the host platform's message service: Yunzhijia messages, and texts to a phone number or an e-mail address. */
package kd.bos.message.api;

public interface IMessageService {

    void sendYzjMessage(YzjMessageInfo message);

    void sendMessage(String receiver, String content);
}
