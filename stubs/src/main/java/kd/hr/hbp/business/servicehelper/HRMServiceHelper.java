/*
 * Stand-in for the host platform's cross-service call: the service is looked up by its name among
 * the stand-in services in standin/ (integration, person and contract services) and the named
 * method is called with the arguments.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.standin.ContractStandInService;
import kd.hr.hbp.business.servicehelper.standin.IscStandInService;
import kd.hr.hbp.business.servicehelper.standin.PersonStandInService;

public class HRMServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("IscFlowService", new IscStandInService());
        SERVICES.put("IscApicService", new IscStandInService());
        SERVICES.put("IPersonAnnexService", new PersonStandInService());
        SERVICES.put("IContractAnnexService", new ContractStandInService());
    }

    /**
     * cloudId and appId only feed the error message in this stub; the platform's helper uses them
     * to reach the service in that cloud and app, not a local map.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("service not found: " + cloudId + "." + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("method not found: " + serviceName + "." + methodName);
    }
}
