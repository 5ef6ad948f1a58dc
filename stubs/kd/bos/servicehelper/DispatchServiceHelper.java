// Stand-in for the host platform: calls kd.<cloud>.<app>.service.<service without its leading I> in this process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) throws Exception {
        String className = "kd." + cloudId + "." + appId + ".service."
                + (serviceName.startsWith("I") ? serviceName.substring(1) : serviceName);
        Object service = Class.forName(className).getDeclaredConstructor().newInstance();
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
