/*
 * Scans through BluetoothLeScanner in low-latency mode with zero report delay, filtered to
 * advertisements carrying the tunnel service UUID. It passes each result's device, RSSI, raw scan
 * record and timestamp to the listener. A scanning flag guards start and stop. A stop flushes
 * pending results before stopping, then reports onStopped.
 */
package de.lanbera.airiddriverandroid.scanimpl;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import de.lanbera.airiddriverandroid.protocol.GattTransceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanner that searches for devices using {@link BluetoothLeScanner#startScan(ScanCallback)}
 * Starts asynchronously and results are posted asynchronously
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopScanner extends AirIdCardTerminalScanner {
    private boolean scanning = false;


    LollipopScanner(Context context, ScanListener callback) {
        super(context, callback);
    }

    synchronized boolean startScanning() {
        if (!scanning) {
            final List<ScanFilter> filters = new ArrayList<>();
            filters.add(createScanFilter());
            // startScan returns nothing, so a start from idle always counts as successful here; a
            // failure arrives later through onScanFailed.
            adapter.getBluetoothLeScanner().startScan(filters, createScanSettings(), scanCallback);
            scanning = true;
            return true;
        }
        return false;
    }

    @NonNull
    private ScanSettings createScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
    }

    @NonNull
    private ScanFilter createScanFilter() {
        return new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(GattTransceiver.TUNNEL_SERVICE_UUID))
                .build();
    }


    synchronized void stopScanning(boolean immediate) {
        if (scanning) {
            // Flushing before stopScan delivers results still queued for scanCallback while it is
            // registered, so they are not lost at the stop.
            adapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
            scanning = false;
            // The flag is cleared before onStopped, so a listener that calls back into this
            // scanner from the callback finds it idle.
            callback.onStopped(immediate);
        }
    }


    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            callback.onDeviceFound(result.getDevice(),
                    result.getRssi(),
                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null,
                    result.getTimestampNanos()
            );
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Each batched result is forwarded on its own, in list order and in the same form as a
            // single result.
            for (ScanResult result : results)
                callback.onDeviceFound(result.getDevice(),
                        result.getRssi(),
                        result.getScanRecord() != null ? result.getScanRecord().getBytes() : null,
                        result.getTimestampNanos()
                );
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // The platform's error code is passed on as is; the other scanners send
            // SCAN_FAILED_INTERNAL_ERROR.
            callback.onError(errorCode);
        }
    };

}
