package it.garsatix.radiodeejay.bus;

public class GarsatixBusProvider {

    /**
     * The single bus is created when the class loads, so every caller posts to and registers on
     * the same instance.
     */
    private static final MainThreadBus SINGLETON = new MainThreadBus();

    /**
     * Returns the singleton instance of the app's event bus.
     * <p>
     * @return Event bus instance.
     */
    public static MainThreadBus getBus() {
        return SINGLETON;
    }

}
