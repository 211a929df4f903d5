package app.optional.im;

/**
 * Core settings, filled by IMService.onInit.
 */
public class IMCoreConfig {
    public String httpHost;
    /**
     * Null means inbox 0 alone for the initial sync in ImInitializer.
     */
    public int[] inboxes;
    public boolean logOpen;
    public int logLevel;
    public boolean enabled;
    public boolean logEnabled;
}
