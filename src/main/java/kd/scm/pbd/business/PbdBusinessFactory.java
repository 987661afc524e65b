/*
 * Keeps a static registry from service interface plus type key to an implementation class name,
 * filled once when the class loads, and creates a fresh implementation by reflection on each
 * lookup. A lookup for an unregistered pair gives null rather than failing.
 */
package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.Map;

import kd.scm.pbd.business.ai.service.PbdAIService;
import kd.scm.pbd.business.indicator.model.PbdIndicatorTypeEnum;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.monitor.model.PbdCheckItemTypeEnum;
import kd.scm.pbd.business.monitor.service.PbdCheckService;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;

/**
 * Gives the implementation of a business service registered for a type value (such as an
 * indicator or check item type, none for a service with one implementation), or null when none is
 * registered.
 */
public class PbdBusinessFactory {

    /**
     * Keys look like the interface name, "#", then the type key, so a service with no types ends
     * in a bare "#".
     */
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        register(PbdIndicatorService.class, PbdIndicatorTypeEnum.BASIC_INDICATOR.getVal(),
                "kd.scm.pbd.business.indicator.service.impl.PbdBasicIndicatorServiceImpl");
        register(PbdIndicatorService.class, PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal(),
                "kd.scm.pbd.business.indicator.service.impl.PbdCompositeIndicatorServiceImpl");
        register(PbdCheckService.class, PbdCheckItemTypeEnum.THRESHOLD_CHECK.getVal(),
                "kd.scm.pbd.business.monitor.service.impl.PbdThresholdCheckServiceImpl");
        register(PbdCheckService.class, PbdCheckItemTypeEnum.INDICATOR_CHECK.getVal(),
                "kd.scm.pbd.business.monitor.service.impl.PbdIndicatorCheckServiceImpl");
        // The empty type key marks the service's only implementation, which the one-argument
        // serviceOf asks for.
        register(PbdMonitorService.class, "", "kd.scm.pbd.business.monitor.service.impl.PbdMonitorServiceImpl");
        register(PbdAIService.class, "", "kd.scm.pbd.business.ai.service.impl.PbdAIServiceImpl");
    }

    private static void register(Class<?> serviceClass, String typeKey, String implClassName) {
        SERVICES.put(serviceClass.getName() + "#" + typeKey, implClassName);
    }

    /** The one implementation of a service that has no types. */
    public static <T> T serviceOf(Class<T> serviceClass) {
        return serviceOf(serviceClass, "");
    }

    public static <T> T serviceOf(Class<T> serviceClass, String typeKey) {
        String implClassName = SERVICES.get(serviceClass.getName() + "#" + typeKey);
        if (implClassName == null) {
            return null;
        }
        try {
            // Each call builds a new instance through the public no-argument constructor; nothing
            // is cached.
            return serviceClass.cast(Class.forName(implClassName).getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class or constructor, surfaces as an
            // unchecked exception naming the class.
            throw new IllegalStateException("service " + implClassName, e);
        }
    }
}
