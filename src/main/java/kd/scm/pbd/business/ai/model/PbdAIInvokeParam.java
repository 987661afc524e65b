package kd.scm.pbd.business.ai.model;

/**
 * A question to the AI service: the assistant that answers it and the text asked.
 */
public class PbdAIInvokeParam {

    private Long assistantId;
    private String message;

    public Long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
