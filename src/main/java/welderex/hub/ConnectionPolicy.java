package welderex.hub;

/**
 * When the network drops, whether the screens may offer the network settings.
 */
public class ConnectionPolicy {

    /**
     * No setting of this build keeps the network-settings dialog from the screens, so it is
     * always offered.
     */
    public static boolean isDialogAllowed() {
        return true;
    }
}
