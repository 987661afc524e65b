/*
 * Stand-in for the host platform's service factory. The message service is a server that can't be
 * had: its stand-in prints each message it is given, and each text to a phone or an e-mail (the runner shows what was printed).
 */
package kd.bos.service;

import kd.bos.message.api.IMessageService;
import kd.bos.message.api.YzjMessageInfo;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IMessageService.class) {
            return (T) new IMessageService() {
                @Override
                public void sendYzjMessage(YzjMessageInfo message) {
                    System.out.println("yzj message from " + message.getPubAcctCode() + " to " + message.getReceiverList()
                            + (message.getToAllUser() ? " and all users" : "") + ": " + message.getContent());
                }

                @Override
                public void sendMessage(String receiver, String content) {
                    System.out.println("message to " + receiver + ": " + content);
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
