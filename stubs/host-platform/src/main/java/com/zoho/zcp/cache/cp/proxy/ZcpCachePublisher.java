// Stand-in for the host platform's cache API, which is not rebuilt here (see README).
package com.zoho.zcp.cache.cp.proxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host platform's change-event publisher: listeners register with addListener,
 * and the host sends an event with publish, which calls each listener's onChange(String).
 */
public class ZcpCachePublisher {

    private static final List<Object> LISTENERS = new CopyOnWriteArrayList<>();

    private ZcpCachePublisher() {
    }

    public static void addListener(Object listener) {
        LISTENERS.add(listener);
    }

    public static void publish(String event) throws ReflectiveOperationException {
        for (Object listener : LISTENERS) {
            listener.getClass().getMethod("onChange", String.class).invoke(listener, event);
        }
    }
}
