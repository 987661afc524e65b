/* Stand-in for the AI platform's agent message: a chat text, several message elements, or an error. */
package kd.ai.sdk.model.agent;

import java.util.List;

public class AgentMessage {

    private final String type;
    private final Object data;

    private AgentMessage(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static AgentMessage chat(String message) {
        return new AgentMessage("chat", new ChatData(message));
    }

    public static AgentMessage error(String desc) {
        return new AgentMessage("error", new ErrorData(desc));
    }

    public boolean isMultiMsg() {
        return "multi".equals(type);
    }

    public boolean isChat() {
        return "chat".equals(type);
    }

    public boolean isError() {
        return "error".equals(type);
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public record ChatData(String message) {
        public String getMessage() {
            return message;
        }
    }

    public record ErrorData(String desc) {
        public String getDesc() {
            return desc;
        }
    }

    public record MessageElement(String value) {
        public String getValue() {
            return value;
        }
    }

    public record MultiMsgData(List<MessageElement> msgList) {
        public List<MessageElement> getMsgList() {
            return msgList;
        }
    }
}
