package de.lanbera.airiddriverandroid;

/**
 * This class gets informed about events during {@link AirIdCardTerminals#startScan(AirIdScanListener, de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode...)}.
 *
 * @see AirIdCardTerminals#startScan(AirIdScanListener, de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner.Mode...)
 * @see AirIdCardTerminals#stopScan()
 */
public interface AirIdScanListener {

    /**
     * will be called for every {@link AirIdCardTerminal} found
     *
     * @param terminal the found AirIdCardTerminal
     */
    void onDeviceFound(AirIdCardTerminal terminal);

    /**
     * will be called if the scan stopped
     */
    void onScanStopped();

    /**
     * will be called if scan failed.
     *
     * @param reason the reason of the failing scan
     */
    void onScanFailed(int reason);
}
