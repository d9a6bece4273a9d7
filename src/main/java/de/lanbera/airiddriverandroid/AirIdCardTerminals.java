package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.scanimpl.ScanListener;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.utility.FutureValue;
import de.lanbera.airiddriverandroid.utility.Lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * This class manages the BLE scanning for AirIdCardTerminals and caches {@link AirIdCardTerminal}s.
 *
 * @see AirIdCardTerminal
 * @see AirIdCardTerminalScanner
 */
public class AirIdCardTerminals extends CardTerminals {

    @NonNull
    private static final String TAG = AirIdCardTerminals.class.getSimpleName();

    @NonNull
    private final Context context;

    @NonNull
    private final HashMap<BluetoothDevice, AirIdCardTerminal> terminalsByDevice;

    @NonNull
    private final Lock lock = new Lock(false);

    @Nullable
    private AirIdCardTerminalScanner scanner = null;

    /**
     * Constructor
     *
     * @param context android context of apps or activities. never save contexts of activities in
     *                AirIdDriverAndroid, as this cause memory leaks!
     */
    protected AirIdCardTerminals(@NonNull final Context context) {
        this.context = context;
        this.terminalsByDevice = new HashMap<>();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } catch (Throwable e) {
            Log.e(TAG, "exception occurred in finalize", e);
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                Log.e(TAG, "exception occurred in super.finalize", e);
            }
        }
    }

    /**
     * Terminates every found AirIdCardTerminal. Stops scanning, too.
     */
    public synchronized void release() {
        stopScan();

        // Each cached terminal is released before the cache is cleared. Later scans then create
        // fresh AirIdCardTerminal objects for the same devices.
        synchronized (terminalsByDevice) {
            for (AirIdCardTerminal terminal : terminalsByDevice.values()) {
                terminal.release();
            }
            terminalsByDevice.clear();
        }
    }

    @NonNull
    @Override
    public synchronized List<CardTerminal> list(final State state) {
        // Terminals found during the fixed scan window are collected here; a set keeps a terminal
        // reported several times from appearing twice.
        final Set<CardTerminal> found = new HashSet<>();
        startScan(new AirIdScanListener() {
            @Override
            public void onDeviceFound(AirIdCardTerminal terminal) {
                found.add(terminal);
            }

            @Override
            public void onScanStopped() {
            }

            @Override
            public void onScanFailed(int reason) {
                Log.e(TAG, "onScanFailed: " + reason);
            }
        }, AirIdCardTerminalScanner.Mode.Auto);

        try {
            // The call blocks the caller for three seconds. An interrupt only ends the wait early,
            // and whatever was found so far is still returned.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.e(TAG, "Sleep interrupted", e);
        }

        // The scan is stopped before the result is copied, so the listener stops adding to the set
        // once the copy is made.
        stopScan();

        return new ArrayList<>(found);
    }

    /**
     * Finds a terminal with the given name.
     *
     * @param name name of the terminal
     * @param modes the scan modes
     * @return a Future returning the AirIdCardTerminal if found
     */
    @NonNull
    public Future<AirIdCardTerminal> findTerminalByName(@NonNull final String name, @NonNull final AirIdCardTerminalScanner.Mode... modes) {
        // Completing the future, by a match or by cancel, always stops the scan, so one found name
        // ends the search.
        final FutureValue<AirIdCardTerminal> future = new FutureValue<>(new FutureValue.Callback() {
            @Override
            public void onComplete(boolean success) {
                stopScan();
            }
        });

        startScan(new AirIdScanListener() {
            @Override
            public void onDeviceFound(AirIdCardTerminal terminal) {
                if (Objects.equals(terminal.getName(), name)) {
                    future.set(terminal);
                }
            }

            @Override
            public void onScanStopped() {
                // If the scan ends without a match, the future is cancelled. Callers waiting on it
                // then see a cancellation instead of blocking forever.
                future.cancel(true);
            }

            @Override
            public void onScanFailed(int reason) {
                Log.e(TAG, "onScanFailed: " + reason);
                future.cancel(true);
            }
        }, modes);

        return future;
    }

    @Override
    public boolean waitForChange(final long timeout) throws CardException {
        throw new UnsupportedOperationException();
    }

    /**
     * Starts a scan in auto mode
     *
     * @param listener the ScanListener
     * @deprecated use {@link #startScan(AirIdScanListener, AirIdCardTerminalScanner.Mode...)}
     */
    @Deprecated
    public void startScan(@NonNull final AirIdScanListener listener) {
        startScan(listener, AirIdCardTerminalScanner.Mode.Auto);
    }

    /**
     * Starts a scan for AirIdCardTerminals. The ScanListener will be informed about found {@link AirIdCardTerminal}s
     *
     * @param listener listener for results of the scan
     * @param modes    the Mode of the scan
     */
    public void startScan(@NonNull final AirIdScanListener listener, @NonNull final AirIdCardTerminalScanner.Mode... modes) {
        // Only one scanner is kept, so starting a new scan first ends the previous one and its
        // listener gets no more results.
        stopScan();

        lock.lock();
        scanner = AirIdCardTerminalScanner.createScannerChain(context, new ScanCallback(listener), modes);
        final AirIdCardTerminalScanner started = scanner;
        lock.unlock();

        if (started != null) {
            // The stop is scheduled outside the lock, on the scanner made here even when a stopScan
            // meanwhile cleared the field. createScannerChain may return null, and then nothing is
            // scheduled.
            started.scheduleStop();
        }
    }

    /**
     * Stops an ongoing scan
     */
    public void stopScan() {
        lock.lock();
        if (scanner != null) {
            scanner.stopNow();
            scanner = null;
        }
        lock.unlock();
    }

    /**
     * one layer between ScanListener of this library and the implementation
     */
    private class ScanCallback implements ScanListener {

        @NonNull
        private final AirIdScanListener listener;

        private ScanCallback(@NonNull AirIdScanListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(int reason) {
            listener.onScanFailed(reason);
        }

        @Override
        public void onStopped(boolean scheduled) {
            listener.onScanStopped();
        }

        @Override
        public void onDeviceFound(@NonNull BluetoothDevice device, @Nullable Integer rssi, @Nullable byte[] manufacturerSpecificData, long ts) {
            final String address = device.getAddress();

            // This locks on terminalsByDevice, as release does. Each device is cached once, so
            // repeated sightings reuse the same AirIdCardTerminal instance.
            final AirIdCardTerminal terminal;
            synchronized (terminalsByDevice) {
                if (!terminalsByDevice.containsKey(device)) {
                    Log.v(TAG, "onDeviceFound: address=" + address + " name=" + device.getName());
                    terminalsByDevice.put(device, new AirIdCardTerminal(context, device));
                }
                terminal = terminalsByDevice.get(device);
            }
            if (rssi != null) {
                terminal.onRssiReceived(rssi);
            }
            listener.onDeviceFound(terminal);
        }
    }
}
