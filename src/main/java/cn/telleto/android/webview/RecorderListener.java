/*
 * Serves as the record callback for the recorder that startRecording creates. It holds a reference
 * to its DictWebView, and each of its five recording events is ignored.
 */
package cn.telleto.android.webview;

import welderex.hub.RecordCallback;

import org.jetbrains.annotations.NotNull;

class RecorderListener implements RecordCallback {
    final DictWebView owner;

    RecorderListener(DictWebView owner) {
        this.owner = owner;
    }

    @Override
    public void onRecordStart() {
        // ignore
    }

    @Override
    public void onVolumeChanged(double db) {
        // ignore
    }

    @Override
    public void onRecordStop() {
        // ignore
    }

    @Override
    public void onError(@NotNull String error) {
        // ignore
    }

    @Override
    public void onEndOfSpeech() {
        // ignore
    }
}
