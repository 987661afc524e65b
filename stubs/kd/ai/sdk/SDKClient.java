/*
 * Stand-in for the AI platform's SDK client, a server that can't be had: sessions get ids, and an
 * agent answers a message in its session with the message it was given (an error without one).
 */
package kd.ai.sdk;

import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.session.CreateSessionRequest;
import kd.ai.sdk.model.session.CreateSessionResponse;

public class SDKClient {

    private static final AtomicLong SESSIONS = new AtomicLong();

    public static SDKClient create() {
        return new SDKClient();
    }

    public SessionService getSessionService() {
        return request -> new CreateSessionResponse(request.getAssistantId() + "-" + SESSIONS.incrementAndGet());
    }

    public AgentService getAgentService() {
        return (sessionId, message) -> Stream.of(message == null || message.isBlank()
                ? AgentMessage.error("no message in session " + sessionId) : AgentMessage.chat(message));
    }

    public interface SessionService {
        CreateSessionResponse createSession(CreateSessionRequest request);
    }

    public interface AgentService {
        Stream<AgentMessage> chat(String sessionId, String message);
    }
}
