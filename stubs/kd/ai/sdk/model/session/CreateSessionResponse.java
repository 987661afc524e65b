/* Stand-in for the AI platform's answer to a new session: its id. */
package kd.ai.sdk.model.session;

public class CreateSessionResponse {

    private final String sessionId;

    public CreateSessionResponse(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
