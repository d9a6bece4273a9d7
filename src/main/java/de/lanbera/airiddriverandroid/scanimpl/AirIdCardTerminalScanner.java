package de.lanbera.airiddriverandroid.scanimpl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.lanbera.airiddriverandroid.utility.BluetoothLowEnergyUtil;

/**
 * A scanner created from {@link Mode}s or an chain of modes using
 * {@link #createScannerChain(Context, ScanListener, Mode...)}
 */
public abstract class AirIdCardTerminalScanner {
    /**
     * The application context, required to register a broadcast receiver
     */
    @NonNull
    protected final Context context;
    /**
     * The {@link BluetoothAdapter} needed for scanning
     */
    @NonNull
    final BluetoothAdapter adapter;
    /**
     * The {@link ScanListener} handling results
     */
    @NonNull
    protected final ScanListener callback;

    protected AirIdCardTerminalScanner(@NonNull Context context, @NonNull ScanListener callback) {
        this.context = context;
        this.adapter = BluetoothLowEnergyUtil.getAdapter(context);
        this.callback = callback;
    }

    /**
     * Starts the scan and stops it 3 seconds later.
     */
    public void scheduleStop() {
        // The delayed stop is posted only when the start reports success; a scanner returning
        // false must report its own stop or error.
        if (startScanning()) {
            // The stop runs on the main looper, so stopScanning may be called on a different
            // thread from startScanning.
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanning(false);
                }
            }, 3000);
        }
    }

    /**
     * Stops the scan now.
     */
    public void stopNow() {
        stopScanning(true);
    }

    /**
     * Starts the scan
     *
     * @return true if scan started successfully, false otherwise
     */
    abstract boolean startScanning();

    /**
     * Stops the scan
     *
     * @param immediate whether the stop was requested immediately, passed on to the listener
     */
    abstract void stopScanning(boolean immediate);


    /**
     * Creates one scanner per mode. Each scanner reports to a listener that
     * starts the scanner created before it once it has stopped.
     *
     * @param context  the context used for scanning
     * @param callback the listener of the first scanner
     * @param modes    the modes to scan with
     * @return the scanner of the last mode, or null if no mode was given
     */
    @Nullable
    public static AirIdCardTerminalScanner createScannerChain(@NonNull Context context, @NonNull ScanListener callback, @NonNull Mode... modes) {
        // The loop walks modes first to last, so the returned scanner belongs to the last mode and
        // runs first; when it stops it starts the one built before it. The caller's listener is
        // held only by the first mode's scanner.
        AirIdCardTerminalScanner scanner = null;
        for (Mode mode : modes) {
            if (scanner == null) {
                scanner = createScanner(context, callback, mode);
            } else {
                // Each later scanner gets a forwarding listener that starts the previous scanner
                // when it stops or fails.
                scanner = createScanner(context, scanner.createForwardingCallback(), mode);
            }
        }
        return scanner;
    }


    @NonNull
    private static AirIdCardTerminalScanner createScanner(@NonNull Context context, @NonNull ScanListener callback, @NonNull Mode mode) {
        switch (mode) {
            case Discovery:
                return new DiscoveryScanner(context, callback);
            case Scan_Lollipop:
                return new LollipopScanner(context, callback);
            case Scan_KitKat:
                return new LeScanner(context, callback);
            default:
                // Any mode not named above, currently only Bounded, falls back to the
                // bonded-device scanner.
                return new BondedDeviceScanner(context, callback);
        }
    }


    private ScanListener createForwardingCallback() {
        return new ScanListener() {
            // A failure of the following scanner does not end the chain; the previous scanner is
            // still started.
            public void onError(int errorCode) {
                scheduleStop();
            }

            // An immediate stop cascades as an immediate stop down the chain, while a normal stop
            // starts the previous scanner for its own timed run.
            public void onStopped(boolean immediately) {
                if (immediately)
                    stopNow();
                else
                    scheduleStop();
            }

            public void onDeviceFound(@NonNull BluetoothDevice device, @Nullable Integer rssi,
                                      @Nullable byte[] record, long timestampNanos) {
                // Found devices pass straight to this scanner's listener, so every scanner in a
                // chain reports to the caller's listener in the end.
                callback.onDeviceFound(device, rssi, record, timestampNanos);
            }

        };
    }


    public enum Mode {
        /**
         * Searches for devices using {@link BluetoothAdapter#startDiscovery}
         */
        Discovery, /**
         * Lists devices paired with the phone
         */
        Bounded, /**
         * Searches for devices using {@link BluetoothAdapter#startLeScan(UUID[], LeScanCallback)}
         */
        @Deprecated
        Scan_KitKat,  /**
         * searches for devices using the newer {@link BluetoothLeScanner#startScan(ScanCallback)}
         */
        Scan_Lollipop;

        /**
         * Resolved once, when the class is loaded: on API level 21 and above this is
         * Scan_Lollipop, otherwise Scan_KitKat.
         */
        public static final Mode Scan = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Scan_Lollipop :
                Scan_KitKat;
        public static final Mode Auto = Scan;

        public boolean requiresLocation(@NonNull Context context) {
            switch (this) {
                case Discovery:
                case Bounded:
                    return false;
                case Scan_Lollipop:
                case Scan_KitKat:
                    // For these modes the answer depends on the app's target SDK, not on the
                    // device's SDK level.
                    return (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M);
                default:
                    // Reached only if a constant is added to the enum without a case here.
                    throw new RuntimeException("Undefined Mode");
            }
        }

        public boolean requiresLocationPermission(@NonNull Context context) {
            switch (this) {
                case Discovery:
                    return (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M);
                case Bounded:
                    return false;
                case Scan_Lollipop:
                case Scan_KitKat:
                    return (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M);
                default:
                    throw new RuntimeException("Undefined Mode");
            }
        }

    }
}
