package kd.scm.pbd.business.ai.service;

import kd.scm.pbd.business.ai.model.PbdAIInvokeParam;
import kd.scm.pbd.business.ai.model.PbdAIInvokeResponse;

/**
 * Asks the AI platform's assistant a question and gives its answer as a stream of agent messages.
 */
public interface PbdAIService {

    PbdAIInvokeResponse invoke(PbdAIInvokeParam param);
}
