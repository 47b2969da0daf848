/*
 * Callback contract for status text, start and stop events, and an active check.
 */
package welderex.hub;

import org.jetbrains.annotations.NotNull;

public interface StatusListener {
    void onStatus(@NotNull String status);
    void onStart();
    boolean isActive();
    void onStop();
}
