/* Replacement for the maker's e-commerce API entity: one step of an order's logistics, its time and text. */
package kd.scm.common.ecapi.entity;

public class OrderLogistics {

    private final String msgTime;
    private final String content;

    public OrderLogistics(String msgTime, String content) {
        this.msgTime = msgTime;
        this.content = content;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public String getContent() {
        return content;
    }
}
