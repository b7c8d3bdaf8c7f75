/*
 * Gives this application's implementation of each of its service types.
 */
package kd.hdtc.hrbm.business.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ServiceFactory {

    private static final Map<Class<?>, Supplier<?>> SERVICE_MAP = new HashMap<>(8);

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(SERVICE_MAP.get(clazz).get());
    }
}
