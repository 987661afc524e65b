/*
 * Answers a question by creating a new session for the param's assistant through the AI SDK and
 * sending the message in it; the response carries the session id and the agent's reply stream.
 */
package kd.scm.pbd.business.ai.service.impl;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.session.CreateSessionRequest;
import kd.scm.pbd.business.ai.model.PbdAIInvokeParam;
import kd.scm.pbd.business.ai.model.PbdAIInvokeResponse;
import kd.scm.pbd.business.ai.service.PbdAIService;

/**
 * Opens a session with the param's assistant and sends it the param's message.
 */
public class PbdAIServiceImpl implements PbdAIService {

    @Override
    public PbdAIInvokeResponse invoke(PbdAIInvokeParam param) {
        SDKClient client = SDKClient.create();
        PbdAIInvokeResponse response = new PbdAIInvokeResponse();
        // The session is made first because the chat call needs its id.
        response.setSessionId(client.getSessionService()
                .createSession(CreateSessionRequest.builder().assistantId(param.getAssistantId()).build()).getSessionId());
        // The stream is handed back unread, so the caller drains it to receive the messages.
        response.setAgentMessageStream(client.getAgentService().chat(response.getSessionId(), param.getMessage()));
        return response;
    }
}
