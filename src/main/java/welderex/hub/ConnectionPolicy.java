package welderex.hub;

/**
 * When the network drops, whether the screens may stay without offering the network settings.
 */
public class ConnectionPolicy {

    /**
     * No setting of this build lets the screens do without the network-settings dialog, so it is
     * always offered.
     */
    public static boolean isDialogAllowed() {
        return false;
    }
}
