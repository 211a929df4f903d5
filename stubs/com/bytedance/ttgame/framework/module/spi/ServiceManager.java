// Stand-in for the host SDK's service registry; the host example fills it.
package com.bytedance.ttgame.framework.module.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceManager {

    private static final ServiceManager INSTANCE = new ServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private ServiceManager() {
    }

    public static ServiceManager get() {
        return INSTANCE;
    }

    /** Registers (or replaces) the implementation of a service type. */
    public <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The registered implementation, or null. */
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
