/* Stand-in for the host platform's push to the pages watching a socket: it prints each push (the page's identify type and the text). */
package kd.bos.msgjet;

public class MsgSendFactory {

    public static Sender getSender() {
        return (identifyType, message) -> System.out.println("push " + identifyType + ": " + message);
    }

    public interface Sender {
        void send(String identifyType, String message);
    }
}
