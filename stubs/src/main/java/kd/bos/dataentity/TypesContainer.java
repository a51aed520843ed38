/* Stand-in for the host platform's type container: one instance per class name, made by its no-argument constructor. */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className + " cannot be created", e);
            }
            Object earlier = SINGLETONS.putIfAbsent(className, instance);
            instance = earlier != null ? earlier : instance;
        }
        return instance;
    }
}
