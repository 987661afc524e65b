/*
 * Stand-in for the host platform's request context creator. The stand-in host has one session, so
 * the context a scheduler hands on already is the current one.
 */
package kd.bos.context;

public class RequestContextCreator {

    public static void restoreForMQ(RequestContext context) {
    }
}
