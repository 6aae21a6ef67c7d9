/*
 * Names every thread it creates "WhisperBluetooth", matching the tag used in the log lines.
 */
package app.whisper.biometric;

import app.whisper.shared.BluetoothPlugin;

import java.util.UUID;
import java.util.concurrent.ThreadFactory;

public final class WhisperThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        UUID uuid = BluetoothPlugin.serviceUuid;
        return new Thread(runnable, "WhisperBluetooth");
    }
}
