/* Stand-in for the host platform's scheduled task base: the scheduler (the runner's "task" kind) calls execute. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext request, Map<String, Object> params) throws KDException;
}
