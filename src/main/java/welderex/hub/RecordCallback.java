package welderex.hub;

import org.jetbrains.annotations.NotNull;

/**
 * Events of a voice recording, called on the recorder's thread.
 */
public interface RecordCallback {
    void onRecordStart();

    /**
     * The input level in decibels, reported while recording.
     */
    void onVolumeChanged(double db);

    void onRecordStop();

    void onError(@NotNull String error);

    /**
     * The speaker has stopped talking.
     */
    void onEndOfSpeech();
}
