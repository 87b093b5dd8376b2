/*
 * Keeps a process-wide static registry of design engines, keyed by engine name. DesignEngineImpl
 * adds itself to the registry when it is constructed and removes itself when it is closed. Lookups
 * through getDesignEngine fail until setInitialized(true) has been called, so whoever creates the
 * engines must set that flag. destroy closes every registered engine and clears the flag.
 */
package com.jalvibex.design.engine;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DesignEngines {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignEngines.class);

    public static final String NAME_DEFAULT = "default";

    protected static boolean isInitialized;
    protected static Map<String, DesignEngine> designEngines;

    static {
        designEngines = new HashMap<>();
    }

    public static void registerDesignEngine(DesignEngine designEngine) {
        // Registering a name that is already present replaces the earlier engine, and a null name
        // uses the HashMap null key.
        designEngines.put(designEngine.getName(), designEngine);
    }

    public static void unregister(DesignEngine designEngine) {
        designEngines.remove(designEngine.getName());
    }

    public static DesignEngine getDefaultDesignEngine() {
        return getDesignEngine(NAME_DEFAULT);
    }

    public static DesignEngine getDesignEngine(String name) {
        if (!isInitialized()) {
            throw new IllegalStateException("DesignEngines have not been initialized yet");
        }
        // Returns null for a name that has not been registered.
        return designEngines.get(name);
    }

    public static Map<String, DesignEngine> getDesignEngines() {
        return designEngines;
    }

    public static synchronized void destroy() {
        if (isInitialized()) {
            // The map is copied and replaced before the engines are closed, because each engine's
            // close calls unregister; without the copy, that call would change the map being
            // iterated.
            Map<String, DesignEngine> engines = new HashMap<>(designEngines);
            designEngines = new HashMap<>();

            for (String engineName : engines.keySet()) {
                DesignEngine engine = engines.get(engineName);
                try {
                    engine.close();
                } catch (Exception e) {
                    // A failure while closing one engine is logged, and the remaining engines are
                    // still closed.
                    LOGGER.error("exception while closing {}", (engineName == null ? "the default design engine" : "design engine " + engineName), e);
                }
            }

            setInitialized(false);
        }
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void setInitialized(boolean isInitialized) {
        DesignEngines.isInitialized = isInitialized;
    }
}
