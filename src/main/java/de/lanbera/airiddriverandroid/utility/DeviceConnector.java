package de.lanbera.airiddriverandroid.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Connects to a named terminal and reports its events to the registered listeners.
 */
@SuppressWarnings("SameParameterValue")
public class DeviceConnector {
    //region Constants And Members

    /**
     * Tag
     */
    @NonNull
    private static String TAG = DeviceConnector.class.getSimpleName();

    /**
     * Context
     */
    @NonNull
    private final Context context;

    /**
     * Configuration flag.
     */
    private boolean enableReconnect = true;

    /**
     * Name of device.
     */
    @Nullable
    private String name = null;

    /**
     * Executor service to use.
     */
    @Nullable
    private ExecutorService executor;

    /**
     * Terminals
     */
    private AirIdCardTerminals terminals;

    /**
     * Running flag.
     */
    private boolean running = false;

    /**
     * Stopping flag.
     */
    private boolean stopping = false;

    /**
     * Lock to make stopping and terminal resource release atomic.
     */
    private final Lock criticalSectionStop = new Lock(false);

    /**
     * Future terminal to run in background thread.
     */
    private Future<AirIdCardTerminal> futureTerminal = null;

    /**
     * Future result that is cancelled on stop.
     */
    private Future<Boolean> futureBoolean = null;

    /**
     * Registered listeners.
     */
    @NonNull
    private final Set<DeviceListener> listeners = new CopyOnWriteArraySet<>();

    //endregion

    //region Construction

    //region Connection-Task

    /**
     * AsyncTask to run asynchronously the connection thread.
     */
    private class ConnectionTask extends AsyncTask<String, Void, Void> {
        /**
         * Runs the connection loop.
         */
        @SuppressWarnings("TooBroadScope")
        @Override
        protected Void doInBackground(String... params) {
            Thread.currentThread().setName("DeviceConnector");
            String terminalName = params[0];
            onStarted();
            //noinspection OverlyLongMethod
            while (running && !stopping && isReconnectEnabled()) {
                try {
                    // Terminals are only created under the lock and while not stopping, so stop()
                    // cannot release them between the check and the assignment.
                    criticalSectionStop.lock();
                    if (!stopping) {
                        TerminalFactory factory = TerminalFactory.getInstanceAirId(context.getApplicationContext());
                        terminals = (AirIdCardTerminals) factory.terminals();
                    }
                    criticalSectionStop.unlock();
                    if (terminals == null) {
                        // A null result means stop() won the race, so the loop ends instead of
                        // scanning.
                        break;
                    }
                    //clean up possible existing terminals, as we want to connect to a new device
                    terminals.release();

                    onScanning(terminalName);
                    AirIdCardTerminal terminal = scanForTerminal();
                    if (terminal == null) {
                        // A failed or timed-out scan retries immediately, with no pause, on the
                        // next pass.
                        Thread.yield();
                        continue;
                    }
                    try {
                        onFound(terminal);
                        if (!terminal.isPaired()) {
                            onError("not Paired");
                            // An unpaired terminal ends the loop entirely because retrying cannot
                            // succeed without pairing.
                            break;
                        }
                        try {
                            //Connect to that terminal
                            terminal.waitForConnected(0);
                        } catch (Exception e) {
                            onError(e.getMessage());
                            // A failed connection attempt skips the card loop but still runs the
                            // release and onLost blocks below.
                            continue;
                        }
                        try {
                            onConnected(terminal);
                            // Only a CardException, for example from a lost connection or release
                            // by stop(), leaves this loop.
                            while (true) {
                                // wait until a card is present
                                terminal.waitForCardPresent(0);

                                Card card = terminal.connect("T=1");
                                try {
                                    onCardInserted(terminal, card);

                                    //block and wait
                                    terminal.waitForCardAbsent(0);
                                } finally {
                                    // onCardRemoved is sent even when waiting for removal throws,
                                    // so listeners always see inserted and removed paired.
                                    onCardRemoved(terminal);
                                }
                            }
                        } catch (CardException ignored) {
                            //nothing to do
                        } finally {
                            onDisconnected(terminal);
                        }
                    } finally {
                        // Release comes before onLost so listeners are only told after the
                        // terminal's resources are freed.
                        terminal.release();
                        onLost(terminal);
                    }
                } finally {
                    // The terminals are released and nulled under the same lock stop() uses, so
                    // both never release concurrently.
                    criticalSectionStop.lock();
                    if (terminals != null) {
                        terminals.release();
                        terminals = null;
                    }
                    criticalSectionStop.unlock();
                }
                try {
                    //take a break
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                    // The interrupt flag is restored so later blocking calls in this thread can
                    // see the shutdown.
                    Thread.currentThread().interrupt();
                }
            }
            // stopping is still true when stop() ended the loop, so the argument is true only for
            // a self-ended loop.
            onStopped(!stopping);
            running = false;
            stopping = false;
            return null;
        }
    }

    //endregion

    /**
     * Creates a new connector.
     *
     * @param context context
     */
    public DeviceConnector(@NonNull Context context) {
        this.context = context;
    }

    //endregion

    //region configuration

    /**
     * Sets the value indicating the connector should reconnect.
     *
     * @param value pass <code>true</code> to allow reconnect
     */
    public void enableReconnect(boolean value) {
        this.enableReconnect = value;
    }

    /**
     * Returns the value indicating the connector should reconnect.
     *
     * @return <code>true</code> reconnect allowed
     */
    public boolean isReconnectEnabled() {
        return this.enableReconnect;
    }

    /**
     * Sets the name of the device.
     *
     * @param name name of device
     */
    public synchronized void setName(@Nullable String name) {
        this.name = name;
    }

    /**
     * Gets the name of the device.
     *
     * @return current name
     */
    @SuppressWarnings("UnusedDeclaration")
    @Nullable
    public synchronized String getName() {
        return this.name;
    }

    //endregion

    //region lifecycle

    //region destruction

    /**
     * Releases resources.
     * <p/>
     * Calls stop(), flushes all listeners.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
            unregisterAll();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                Log.e(TAG, "exception in super.finalize", t);
            }
        }
    }

    //endregion

    /**
     * Returns a value indicating this connector is currently running.
     *
     * @return <code>true</code> value
     */
    @SuppressWarnings("UnusedDeclaration")
    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Starts the connection and registers for statusChanges
     */
    public synchronized boolean start() {
        // A start during a pending stop just clears the stop request so the running loop
        // continues.
        if(running && stopping){
            stopping = false;
            return true;
        }
        if (running || name == null) {
            return false;
        }
        //create a new running flag
        running = true;
        Log.i(TAG, "start connecting to default terminal: " + name);
        // Each start gets its own single thread executor, which stop() shuts down and drops.
        executor = Executors.newSingleThreadExecutor();
        new ConnectionTask().executeOnExecutor(executor, name);
        return true;
    }

    /**
     * Tells the worker threads to terminate.
     * Closes the Reader.
     */
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdown();

            /*
            we use this as back channel to instantly cancel the connection (if it happens to hang, i.e. while connecting)
             */
            //noinspection AnonymousInnerClassMayBeStatic
            new AsyncTask<Void, Void, Void>() {
                @SuppressWarnings("SameReturnValue")
                @Override
                protected Void doInBackground(Void... params) {
                    criticalSectionStop.lock();

                    stopping = true;

                    if (terminals != null) {
                        terminals.release();
                    }
                    if (futureTerminal != null) {
                        futureTerminal.cancel(true);
                    }
                    if (futureBoolean != null) {
                        futureBoolean.cancel(true);
                    }
                    criticalSectionStop.unlock();
                    return null;
                }
            }.execute();
            try {
                //give the thread one second to terminate
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                        Log.e(TAG, "executor was not terminated");
                    }
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    //endregion

    //region connecting

    /**
     * Scans for terminal using that default name.
     * Times out if could not find terminal.
     * @return terminal or null if not found.
     */
    private AirIdCardTerminal scanForTerminal() {
        criticalSectionStop.lock();
        if (!stopping) {
            // name is read without synchronization here while setName is synchronized.
            futureTerminal = terminals.findTerminalByName(name, AirIdCardTerminalScanner.Mode.Bounded);
        }
        criticalSectionStop.unlock();
        if (futureTerminal == null) {
            return null;
        } else try {
            // The scan is given five seconds; a timeout, cancellation by stop() or any other
            // failure returns null.
            return futureTerminal.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // nothing to do
        } finally {
            criticalSectionStop.lock();
            // Cleared under the lock so stop() does not cancel a future that has already been
            // consumed.
            futureTerminal = null;
            criticalSectionStop.unlock();
        }
        return null;
    }

    //endregion

    //region listening

    /**
     * Registers the listener.
     *
     * @param listener listener to add
     */
    public void register(@NonNull DeviceListener listener) {
        // The set copies on write, so registering while the worker notifies listeners is safe.
        listeners.add(listener);
    }

    /**
     * Unregisters a listener.
     *
     * @param listener listener to remove
     */
    @SuppressWarnings("UnusedDeclaration")
    public void unregister(@NonNull DeviceListener listener) {
        if (listeners.remove(listener)) {
            // onDetached is only sent if the listener was actually registered.
            listener.onDetached();
        }
    }

    /**
     * Unregisters all listeners.
     */
    public void unregisterAll() {
        for (DeviceListener listener : listeners) {
            listener.onDetached();
        }
        listeners.clear();
    }

    //endregion

    //region change-notification

    /**
     * Indicates the connector started.
     */
    private void onStarted() {
        Log.d(TAG, "onCardInserted");
        for (DeviceListener listener : listeners) {
            listener.onStarted();
        }
    }

    /**
     * Indicates a scan is running for the new device.
     *
     * @param terminalName name of the terminal
     */
    private void onScanning(@NonNull String terminalName) {
        Log.d(TAG, "onScanning: " + terminalName);
        for (DeviceListener listener : listeners) {
            listener.onScanning(terminalName);
        }
    }

    /**
     * Indicates a new device was found.
     *
     * @param terminal terminal
     */
    private void onFound(@NonNull AirIdCardTerminal terminal) {
        Log.d(TAG, "onFound: " + terminal.getName());
        for (DeviceListener listener : listeners) {
            listener.onFound(terminal);
        }
    }

    /**
     * Indicates a Bluetooth connection to the given device.
     *
     * @param terminal Bluetooth-device
     */
    private void onConnected(@NonNull AirIdCardTerminal terminal) {
        Log.d(TAG, "onConnected: " + terminal.getName());
        for (DeviceListener listener : listeners) {
            listener.onConnected(terminal);
        }
    }

    /**
     * Indicates a new card was inserted into the bluetooth device.
     *
     * @param terminal current terminal
     * @param card     the inserted card
     */
    private void onCardInserted(@NonNull AirIdCardTerminal terminal, @NonNull Card card) {
        Log.d(TAG, "onCardInserted: " + terminal.getName());
        for (DeviceListener listener : listeners) {
            listener.onCardInserted(terminal, card);
        }
    }

    /**
     * Indicates the card was removed from the bluetooth device.
     *
     * @param terminal terminal
     */
    private void onCardRemoved(@NonNull AirIdCardTerminal terminal) {
        Log.d(TAG, "onCardRemoved: " + terminal.getName());
        for (DeviceListener listener : listeners) {
            listener.onCardRemoved(terminal);
        }
    }

    /**
     * Indicates the bluetooth connection to the device was lost.
     *
     * @param terminal terminal
     */
    private void onDisconnected(@NonNull AirIdCardTerminal terminal) {
        Log.d(TAG, "onDisconnected: " + terminal.getName());
        for (DeviceListener listener : listeners) {
            listener.onDisconnected(terminal);
        }
    }

    /**
     * Indicates the device is not available anymore.
     *
     * @param terminal terminal
     */
    private void onLost(@NonNull AirIdCardTerminal terminal) {
        Log.d(TAG, "onLost: " + terminal.getName());
        for (DeviceListener listener : listeners) {
            listener.onLost(terminal);
        }
    }

    /**
     * Indicates the connector was stopped.
     *
     * @param manually <code>true</code> if the loop ended without a call to {@link #stop()}
     */
    private void onStopped(boolean manually) {
        Log.e(TAG, "onStopped: " + (manually ? "manual" : "auto"));
        for (DeviceListener listener : listeners) {
            listener.onStopped(manually);
        }
    }

    /**
     * Indicates a non-fatal error.
     *
     * @param message message
     */
    private void onError(@NonNull String message) {
        Log.e(TAG, "onError: " + message);
        for (DeviceListener listener : listeners) {
            listener.onError(message);
        }
    }
    //endregion
}
