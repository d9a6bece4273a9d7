package de.lanbera.airiddriverandroid.utility;

import android.support.annotation.NonNull;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.Card;

/**
 * Listener following the interaction with the non-sam-slot of the terminal.
 */
public interface DeviceListener {

    /**
     * Indicates the connector started.
     */
    void onStarted();

    /**
     * Indicates the device should pair.
     *
     * @param device device to be paired
     */
    @Deprecated
    void onPairing(@NonNull AirIdCardTerminal device);

    /**
     * Indicates pairing failed or was denied.
     *
     * @param device device to be paired
     */
    @Deprecated
    void onPairingFailed(@NonNull AirIdCardTerminal device);

    /**
     * Indicates a scan is running for the new device.
     *
     * @param terminalName name of the terminal
     */
    void onScanning(@NonNull String terminalName);

    /**
     * Indicates a new device was found.
     *
     * @param terminal terminal
     */
    void onFound(@NonNull AirIdCardTerminal terminal);

    /**
     * Indicates a Bluetooth connection to the given device.
     *
     * @param terminal Bluetooth-device
     */
    void onConnected(@NonNull AirIdCardTerminal terminal);

    /**
     * Indicates a new card was inserted into the bluetooth device.
     *
     * @param terminal current terminal
     * @param card     the inserted card
     */
    void onCardInserted(@NonNull AirIdCardTerminal terminal, @NonNull Card card);

    /**
     * Indicates the card was removed from the bluetooth device.
     *
     * @param terminal terminal
     */
    void onCardRemoved(@NonNull AirIdCardTerminal terminal);

    /**
     * Indicates the bluetooth connection to the device was lost.
     *
     * @param terminal terminal
     */
    void onDisconnected(@NonNull AirIdCardTerminal terminal);

    /**
     * Indicates the device is not available anymore.
     *
     * @param terminal terminal
     */
    void onLost(@NonNull AirIdCardTerminal terminal);

    /**
     * Indicates the connector was stopped.
     *
     * @param byError <code>true</code> if the connector stopped without a call to stop
     */
    void onStopped(boolean byError);

    /**
     * Indicates the listener is detached from the connector.
     */
    void onDetached();

    /**
     * Indicates a non-fatal error.
     *
     * @param message message
     */
    void onError(@NonNull String message);
}
