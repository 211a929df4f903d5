package app.optional.im;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The components that run when a session starts, one per class.
 */
public class ComponentRegistry {
    private static final Map<Class<?>, ImInitializer> components = new LinkedHashMap<>();

    public static void register(ImInitializer component) {
        // Keyed by class: a second instance of one class replaces the first but keeps the first
        // one's run position.
        components.put(component.getClass(), component);
    }

    static void runAll() {
        // Components run in first-registration order.
        for (ImInitializer component : components.values()) {
            component.init();
        }
    }
}
