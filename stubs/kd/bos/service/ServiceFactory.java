/*
 * Stand-in for the host platform's service factory. The message service is a server that can't be
 * had: its stand-in prints each message it is given (the runner shows what was printed).
 */
package kd.bos.service;

import kd.bos.message.api.IMessageService;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IMessageService.class) {
            IMessageService service = message -> System.out.println("yzj message from " + message.getPubAcctCode()
                    + " to " + message.getReceiverList() + (message.getToAllUser() ? " and all users" : "") + ": " + message.getContent());
            return (T) service;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
