/*
 * Accepts a mute request for an audio stream callback and ignores it.
 */
package welderex.hub;

import androidx.camera.video.internal.audio.AudioStream;

public final class AudioStreamHelper {
    public static void setMuted(AudioStream.AudioStreamCallback callback, boolean muted) {
        // No-op.
    }
}
