package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface DeviceCallback {

    void onRssiReceived(int rssi);

    /**
     * Unknown event codes arrive as DeviceEvent.Undefined, never as null.
     */
    void onEvent(@NonNull DeviceEvent event, byte param1, byte param2);

    void onError(String error);

    void onKeysExchanged(boolean success);

    /**
     * The key may be null, so implementations must check before reading.
     */
    void onKeyChanged(@Nullable byte[] key);

    void onConnected();

    void onDisconnected();

    void onExchangingKeys();

}
