/*
 * Exposes one shared Service, starting as a DefaultService made with null.
 */
package app.instance;

public abstract class InstanceHolder {
    private static final Service defaultInstance = new DefaultService(null);

    /**
     * Volatile so every thread reads the newest reference.
     */
    private static volatile Service instance = defaultInstance;

    public static Service getInstance() {
        return instance;
    }
}
