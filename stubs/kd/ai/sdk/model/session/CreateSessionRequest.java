/* Stand-in for the AI platform's request for a new session: the assistant it is with. */
package kd.ai.sdk.model.session;

public class CreateSessionRequest {

    private Long assistantId;

    public static Builder builder() {
        return new Builder();
    }

    public Long getAssistantId() {
        return assistantId;
    }

    public static class Builder {

        private final CreateSessionRequest request = new CreateSessionRequest();

        public Builder assistantId(Long assistantId) {
            request.assistantId = assistantId;
            return this;
        }

        public CreateSessionRequest build() {
            return request;
        }
    }
}
