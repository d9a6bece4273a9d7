package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface DeviceCallback {

    void onProgress(int percentage);

    /**
     * Unknown event codes arrive as DeviceEvent.Undefined, never as null.
     */
    void onEvent(@NonNull DeviceEvent eventIndicator, byte info0, byte info1);

    void onName(String result);

    void onFlag(boolean confirmation);

    /**
     * Data may be null, so implementations must check before reading.
     */
    void onData(@Nullable byte[] data);

    void onConnected();

    void onDisconnected();

    void onFinished();

}
