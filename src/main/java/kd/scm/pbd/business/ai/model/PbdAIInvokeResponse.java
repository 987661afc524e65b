package kd.scm.pbd.business.ai.model;

import java.util.stream.Stream;
import kd.ai.sdk.model.agent.AgentMessage;

/**
 * The AI service's answer: the session it ran in and the agent's messages as they come.
 */
public class PbdAIInvokeResponse {

    private String sessionId;
    private Stream<AgentMessage> agentMessageStream;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Stream<AgentMessage> getAgentMessageStream() {
        return agentMessageStream;
    }

    public void setAgentMessageStream(Stream<AgentMessage> agentMessageStream) {
        this.agentMessageStream = agentMessageStream;
    }
}
