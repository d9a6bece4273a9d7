/*
 * Drives one AirID Bluetooth Low Energy card reader through a GattTransceiver and presents it as a
 * smart card terminal with at most one open card. On link-up the terminal asks for the encryption
 * status. The device's EncryptionSwitched notification then sets up or clears the cipher and,
 * while a sync is pending, runs the full status read, after which the terminal counts as
 * connected. Device notifications arrive through the DeviceCallback methods, which update cached
 * status fields and pass changes to the registered listener. Requests to the device run on one
 * background thread, and most methods touching shared state synchronize on the terminal.
 */
package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import de.lanbera.airiddriverandroid.protocol.Command;
import de.lanbera.airiddriverandroid.protocol.CommandFactory;
import de.lanbera.airiddriverandroid.protocol.DeviceCallback;
import de.lanbera.airiddriverandroid.protocol.DeviceEvent;
import de.lanbera.airiddriverandroid.protocol.GattTransceiver;
import de.lanbera.airiddriverandroid.protocol.IndicationCode;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.utility.BluetoothLowEnergyUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AirIdCardTerminal extends CardTerminal implements DeviceCallback {
    private static final String logTag = AirIdCardTerminal.class.getSimpleName();
    public Context getContext() { return context; }
    private final Context context;
    private final BluetoothDevice bluetoothDevice;
    private final String deviceName;
    /**
     * The only open card, or null; set by connect and cleared by closeCard or by a card-removal
     * notification in onEvent.
     */
    private Card card;
    private final GattTransceiver connection;
    /**
     * Single-threaded, so device requests queued from the callbacks run one after another in
     * submission order, outside the synchronized callback that queued them.
     */
    private final ExecutorService executor;
    /**
     * True from onConnected until the first EncryptionSwitched task starts its sync, or until
     * closeCard or a failed encryption status request clears it; it makes the full status read run
     * once per link-up.
     */
    private boolean syncPending;
    /**
     * Set only at the end of that sync and cleared by closeCard, so isCardPresent and the wait
     * methods see the reader as usable only after the full status read.
     */
    private boolean connected;
    private final AirIdSettings settings;
    private AirIdCardTerminalListener listener = null;

    // all properties that are sent from the device and should be made accessible to the application
    @NonNull private final String address;
    /**
     * Cached device values; the defaults here, such as -1 for the battery level, stay until the
     * device reports a value.
     */
    private CardStatus cardStatus = CardStatus.Out;
    private byte batteryLevel = -1;
    @NonNull private CardType cardType = CardType.Unknown;
    private AirIdSettings.Encryption encryption = AirIdSettings.Encryption.AES128;
    private DeviceDescriptor deviceDescriptor = null;
    private short usbCableStatus = -1;
    private short signalStrength = -1;
    private int bondedDeviceCount = -1;
    /**
     * Maps each bond handle reported by readBondedDevices to its device name.
     */
    private SparseArray<String> bondedDevices = new SparseArray<>();
    private final WorkingTimeRanges workingTimeRanges;

    /**
     * Each terminal builds its own transport, request thread, settings and working time ranges
     * bound to itself; name and address are read once from the Bluetooth device.
     */
    protected AirIdCardTerminal(Context context, BluetoothDevice bluetoothDevice) {
        this.context = context;
        this.bluetoothDevice = bluetoothDevice;
        this.deviceName = bluetoothDevice.getName();
        this.address = bluetoothDevice.getAddress();
        this.connection = new GattTransceiver(context, bluetoothDevice, this);
        this.executor = Executors.newSingleThreadExecutor();
        this.settings = new AirIdSettings(this);
        this.workingTimeRanges = new WorkingTimeRanges(this);
    }

    /**
     * Stops the request thread and releases the card and transport when the object is collected;
     * an error from the superclass finalizer is only logged.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            this.executor.shutdown();
            this.release();
        }
        finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                Log.e(logTag, "exception in super.finalize", t);
            }
        }
    }

    /**
     * The card is disconnected without reset before the transport is released, and a card failure
     * is logged so the transport release still happens.
     */
    public synchronized void release() {
        if (this.card != null)
            try { this.card.disconnect(false); } catch (CardException ex) { Log.e(logTag, "Exception while releasing", ex); }
        this.getConnection().release();
    }

    @Override
    @NonNull
    public String getName() {
        // Falls back to "AirID " followed by the address when the Bluetooth device reports no
        // name.
        return this.deviceName != null ? this.deviceName : "AirID " + this.getAddress();
    }

    @NonNull
    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized boolean isReleased() {
        return this.getConnection().isReleased();
    }

    // by the specification the card has to be present on connect
    @Override
    public synchronized Card connect(String protocol) throws CardException {
        //NullPointerException if protocol is null
        if (!protocol.equals("T=0") && !protocol.equals("T=1") && !protocol.equals("T=CL") && !protocol.equals("*")) {
            throw new IllegalArgumentException();
        }
        // isCardPresent calls the transport's connect first, so this check also throws "Terminal
        // released" when that call fails.
        if (!isCardPresent())
            throw new CardNotPresentException("No card");
        // A repeated connect with the same protocol returns the same card object; a different
        // protocol throws while a card is open, e.g. an open T=1 card followed by connect("T=0").
        if ((this.card == null) || protocol.equals(card.getProtocol())) {
            if (this.card != null)
                return this.card;
            // A false result from the transport's connect is reported as a released terminal.
            if (!this.getConnection().connect())
                throw new CardException("Terminal released");
            this.card = new AirIdCard(this, protocol);
            return this.card;
        } else {
            throw new CardException("Already connected with a different protocol "+card.getProtocol());
        }
    }

    @Override
    public synchronized boolean isCardPresent() throws CardException {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        // Both flags are required: a present status received before the sync finished still reads
        // as absent while connected is false.
        return this.connected && this.getCardStatus().isPresent();
    }

    /**
     * Busy-polls the cached state with Thread.yield until the card is present, the transport is
     * released or disconnected, or the timeout in milliseconds elapses; a timeout of 0 waits with
     * no limit, e.g. 500 returns false once 500 ms pass without a card.
     */
    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        if (timeout < 0)
            throw new IllegalArgumentException("Timeout must not be negative");

        long start = System.currentTimeMillis();
        while (true) {
            Thread.yield();
            // Release and disconnect are checked on every pass, so a lost link ends the wait with
            // an exception rather than a timeout.
            if (this.getConnection().isReleased())
                throw new CardException("Terminal released");
            if (this.getConnection().isDisconnected())
                throw new CardException("Terminal closed");
            if (this.connected && this.getCardStatus().isPresent())
                return true;
            if (timeout <= 0)
                continue;
            if (System.currentTimeMillis() - start >= timeout)
                return false;
        }
    }

    /**
     * Same polling as waitForCardPresent, ending when a connected terminal reports no card; while
     * not yet connected it keeps waiting even though no card is present.
     */
    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        if (timeout < 0)
            throw new IllegalArgumentException("Timeout must not be negative");

        long start = System.currentTimeMillis();
        while (true) {
            Thread.yield();
            if (this.getConnection().isReleased())
                throw new CardException("Terminal released");
            if (this.getConnection().isDisconnected())
                throw new CardException("Terminal closed");
            if (this.connected && !this.getCardStatus().isPresent())
                return true;
            if (timeout <= 0)
                continue;
            if (System.currentTimeMillis() - start >= timeout)
                return false;
        }
    }

    public synchronized AirIdSettings getSettings() { return this.settings; }

    /**
     * Returns null or a response whose status must be checked; each caller here treats null or a
     * non-success status as failure.
     */
    @Nullable
    Response sendCommand(@NonNull CommandFactory command, @NonNull byte... data) {
        return this.getConnection().transceive(command, data);
    }

    public synchronized boolean isPaired() {
        // The bonded set is compared with BluetoothDevice equality, which matches by hardware
        // address.
        return BluetoothLowEnergyUtil.getAdapter(this.context).getBondedDevices().contains(this.bluetoothDevice);
    }

    /**
     * Polls like waitForCardPresent but ends as soon as the post-sync connected flag is set; with
     * a timeout of 0 it never returns false.
     */
    public boolean waitForConnected(long timeout) throws CardException {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        if (timeout < 0)
            throw new IllegalArgumentException("Timeout must not be negative");

        long start = System.currentTimeMillis();
        while (true) {
            Thread.yield();
            if (this.getConnection().isReleased())
                throw new CardException("Terminal released");
            if (this.getConnection().isDisconnected())
                throw new CardException("Terminal closed");
            if (this.connected)
                return true;
            if (timeout <= 0)
                continue;
            if (System.currentTimeMillis() - start >= timeout)
                return false;
        }
    }

    public synchronized boolean pairDevice() {
        try {
            // Discovery is started around createBond and cancelled in the finally block, so it
            // stops whether bonding starts, fails or throws; a failed start or cancel is only
            // logged, and the result is createBond's.
            if (!BluetoothAdapter.getDefaultAdapter().startDiscovery())
                Log.d("AirIdTerminal", "Could not start discovery");
            return this.bluetoothDevice.createBond();
        } finally {
            if (!BluetoothAdapter.getDefaultAdapter().cancelDiscovery())
                Log.d("AirIdTerminal", "Could not cancel discovery");
        }
    }

    // WARNING: This uses a method that is hidden in the public API
    public synchronized void unpairDevice() {
        try {
            // Calls the hidden removeBond by reflection; any failure, including a missing method,
            // is logged and otherwise ignored, so the caller gets no result.
            Method m = this.bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(this.bluetoothDevice, (Object[]) null);
        } catch (Exception ex) {
            Log.w(logTag, "Unpair failed", ex);
        }
    }

    synchronized void closeCard(@NonNull Card closed, boolean disconnect) {
        // Only the current card is closed, so an older card object cannot clear a newer one. With
        // disconnect, encryption returns to the AES128 default, connected and syncPending are
        // cleared and the transport is disconnected, so the next link-up performs a fresh sync.
        if (this.card == closed) {
            this.card = null;
            this.setCardStatus(CardStatus.Out);
            if (disconnect) {
                this.setEncryption(AirIdSettings.Encryption.AES128);
                this.connected = false;
                this.syncPending = false;
                this.getConnection().disconnect();
            }
        }
    }

    GattTransceiver getConnection() { return connection; }

    @Override
    public synchronized void onConnected() {
        Log.v(logTag, "Connected");
        // Receive all status infos once when connecting
        this.syncPending = true;

        // The sync is started by the EncryptionSwitched notification that this request leads to;
        // if the request fails, syncPending is cleared so no sync runs for this link.
        this.executor.submit(new Runnable() {
            public void run() {
                // request encryption state
                // response invokes key setup, send other status infos after that
                if (!repeatEncryptionStatus()) {
                    Log.e(logTag, "Receive encryption status failed");
                    syncPending = false;
                }
            }
        });
    }
    @Override
    public synchronized void onDisconnected() {
        Log.v(logTag, "Disconnected");
        // Passing the current card, even when it is null, satisfies closeCard's identity check, so
        // the reset and transport disconnect run whether or not a card is open.
        this.closeCard(this.card, true);
    }
    // This is invoked from the GATT connection class on any received notification. Handle these
    // notifications and access the device accordingly.
    @Override
    public synchronized void onEvent(@NonNull DeviceEvent notification, final byte param1, final byte param2) {
        Log.v(logTag, "Notification=" + notification + ": param1=" + param1 + ", param2=" + param2);
        switch (notification) {
            case CardStatus: {
                this.setCardStatus(CardStatus.parse(param1));
                // close card
                if ((this.card != null) && !this.getCardStatus().isPresent()) {
                    ((AirIdCard) this.card).markDisconnected();
                    this.card = null;
                }

                // Presence is checked again when the task runs, so a card removed in the meantime
                // is not queried; readCardInfo updates the cached card type.
                this.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // request card info
                        if (getCardStatus().isPresent()) {
                            if (!readCardInfo()) {
                                Log.e(logTag, "Receive card info failed");
                            }
                        }
                    }
                });
                break;
            } case EncryptionSwitched: {
                // The parsed mode from param1 is cached right away, while the cipher work and the
                // sync run on the request thread.
                final AirIdSettings.Encryption parsed = AirIdSettings.Encryption.parse(param1);
                this.setEncryption(parsed);
                this.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        switch (parsed) {
                            case AES256: {
                                // request key load
                                if (!getConnection().isEncrypted()) {
                                    // A 32-byte buffer matches AES-256, and loadKey rejects a
                                    // stored key of another length; without a usable stored key
                                    // the transport is flagged for a key exchange instead.
                                    byte[] key = new byte[32];
                                    if (loadKey(key)) {
                                        Log.i(logTag, "Key successfully retrieved");
                                        getConnection().initCipher(key);
                                    } else {
                                        Log.e(logTag, "Retrieve key failed");
                                        getConnection().setKeyNeedsExchange(true);
                                    }
                                }
                                break;
                            } case AES128: {
                                // Switching to AES128 drops any cipher set up for AES256.
                                getConnection().clearCipher();
                                break;
                            } default: {
                                Log.w(logTag, "Unhandled encryption status");
                                break;
                            }
                        }
                        // load current battery level
                        readBatteryLevel();
                        // if no sync was done yet, do it now and mark as connected afterwards
                        if (syncPending) {
                            // Cleared before the requests so a second EncryptionSwitched during
                            // the sync does not start another one; each step reports a failure
                            // through onError and the sync goes on with the next step.
                            syncPending = false;
                            // send the device model name to the device
                            if (!sendComputerName())
                                onError("Send computer name failed");
                            // send current local time to the device
                            if (!sendLocalTime())
                                onError("Send current local time failed");
                            if (!readSettings())
                                onError("Receive settings failed");
                            if (!readBatteryLevel())
                                onError("Receive battery level failed");
                            if (!readDeviceDescriptor())
                                onError("Receive descriptor failed");
                            if (!readWorkingTimeRanges())
                                onError("Receive WorkingTimeRanges failed");
                            // request actual states
                            if (!repeatCardStatus())
                                onError("Receive card status failed");
                            if (!repeatUsbCableStatus())
                                onError("Receive USB cable status failed");
                            if (!readBondedDevices())
                                onError("Receive bonded devices failed");
                            // a link lost during the sync has already reset connected
                            synchronized (AirIdCardTerminal.this) {
                                connected = !getConnection().isDisconnected();
                            }
                        }
                    }
                });
                break;
            }
            case SettingChanged: {
                // update settings object state
                this.getSettings().accept(param1, param2);
                break;
            }
            case BatteryLevelChanged: {
                // Battery and USB notifications carry the new value in param1; the setters notify
                // the listener only when it differs.
                this.setBatteryLevel(param1);
                break;
            }
            case UsbCableStatus: {
                this.setUsbCableStatus(param1);
                break;
            }
            // Other notifications are only logged above.
            default:
                break;
        }
    }

    // notifies the listener that keys are being exchanged
    @Override
    public void onExchangingKeys() {
        if (this.listener != null)
            this.listener.onExchangingKeys();
    }

    @Override
    public void onKeysExchanged(boolean success) {
        if (this.listener != null)
            this.listener.onKeysExchanged(success);
    }

    // stores the received key, or deletes it if null
    @Override
    public void onKeyChanged(final byte[] key) {
        if (this.saveKey(key))
            Log.i(logTag, "Key successfully "+(key == null ? "deleted" : "stored"));
        else
            Log.e(logTag, "Store key failed");
    }

    // maps the RSSI value to a signal strength level from 0 to 4
    @Override
    public synchronized void onRssiReceived(int rssi) {
        // The comparisons are strict: e.g. -65 is not above -60 but is above -70, giving level 2,
        // and exactly -50 gives 3.
        if (rssi > -50)
            this.setSignalStrength((short) 4);
        else if (rssi > -60)
            this.setSignalStrength((short) 3);
        else if (rssi > -70)
            this.setSignalStrength((short) 2);
        else if (rssi > -80)
            this.setSignalStrength((short) 1);
        else
            this.setSignalStrength((short) 0);
    }

    @Override
    public void onError(String error) {
        if (this.listener != null)
            this.listener.onError(error);
    }

    public boolean readRemoteRssi() {
        // The returned flag comes from the transport; the cached signal strength is updated only
        // by onRssiReceived.
        return this.getConnection().readRemoteRssi();
    }

    // model name sent to the device
    private String getDeviceModel() {
        return Build.MODEL;
    }

    private boolean repeatCardStatus() {
        // These report only whether the indication code was sent; no state is read or changed
        // here.
        return this.getConnection().sendIndicationCode(IndicationCode.RepeatCardStatus);
    }

    private boolean repeatUsbCableStatus() {
        return this.getConnection().sendIndicationCode(IndicationCode.RepeatUsbCableStatus);
    }

    private boolean repeatEncryptionStatus() {
        return this.getConnection().sendIndicationCode(IndicationCode.RepeatEncryptionStatus);
    }

    private boolean readCardInfo() {
        Response response = this.sendCommand(Command.GetCardInfo);
        // Exactly three bytes are accepted; bytes 1 and 2 form a little-endian card type and byte
        // 0 is unused, e.g. {x, 0x34, 0x12} gives 0x1234, and the short cast keeps the low 16
        // bits.
        if ((response != null) && (response.status == ResponseStatus.Success) && (response.data.length == 3)) {
            this.setCardType(CardType.parse((short) (response.data[1] & 0xFF | response.data[2] << 8)));
            return true;
        }
        return false;
    }

    private boolean readBatteryLevel() {
        Response response = this.sendCommand(Command.GetBatteryLevel);
        // Exactly one byte is accepted and stored signed as received.
        if ((response != null) && (response.status == ResponseStatus.Success) && (response.data.length == 1)) {
            this.setBatteryLevel(response.data[0]);
            return true;
        }
        return false;
    }

    private boolean readDeviceDescriptor() {
        Response response = this.sendCommand(Command.GetDeviceDescriptor);
        if ((response != null) && (response.status == ResponseStatus.Success)) {
            // A null parse result counts as failure and leaves the cached descriptor unchanged.
            DeviceDescriptor descriptor = DeviceDescriptor.parse(response.data);
            if (descriptor != null) {
                this.setDeviceDescriptor(descriptor);
                return true;
            }
        }
        return false;
    }

    public WorkingTimeRanges getWorkingTimeRanges() {
        return workingTimeRanges;
    }

    private boolean readWorkingTimeRanges() {
        Response response = this.sendCommand(Command.GetWorkingTimeRanges);
        // Succeeds only if the reply parses into the terminal's shared WorkingTimeRanges object.
        return (response != null)
                && (response.status == ResponseStatus.Success)
                && workingTimeRanges.parse(response.data);
    }

    private boolean sendComputerName() {
        // Build.MODEL is sent as bytes in the platform default charset.
        Response response = this.sendCommand(Command.SetMobDeviceName, this.getDeviceModel().getBytes());
        return (response != null) && (response.status == ResponseStatus.Success);
    }

    private boolean sendLocalTime() {
        Calendar calendar = Calendar.getInstance();
        // Sends local minutes since Sunday midnight as two little-endian bytes: Tuesday 10:30
        // gives DAY_OF_WEEK 3, so 2*1440 + 600 + 30 = 3510 = 0x0DB6, sent as 0xB6, 0x0D; the
        // largest value, Saturday 23:59, is 10079 and fits in 16 bits.
        int daysSinceSunday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int hoursSinceMidnight = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = daysSinceSunday * 24 * 60 + hoursSinceMidnight * 60 + calendar.get(Calendar.MINUTE);
        Response response = this.sendCommand(Command.SetLocalTime, (byte) (minutes & 0xFF), (byte) ((minutes >> 8) & 0xFF));
        return (response != null) && (response.status == ResponseStatus.Success);
    }

    private boolean readSettings() {
        // read settings as key/value byte pairs
        boolean success = true;
        Response response = this.sendCommand(Command.GetSettings);
        if ((response != null) && (response.status == ResponseStatus.Success)) {
            // Pairs are applied in order; an odd trailing byte is ignored, and an empty reply
            // succeeds without changing any setting.
            int max = response.data.length / 2;
            for (int i = 0; i < max; i++) {
                byte key = response.data[i * 2];
                byte value = response.data[i * 2 + 1];
                this.getSettings().accept(key, value);
            }
        } else
            success = false;
        return success;
    }

    // reads the devices bonded to the AirID
    private boolean readBondedDevices() {
        Response response = this.sendCommand(Command.GetBondedDevices);
        if ((response != null) && (response.status == ResponseStatus.Success)) {
            // Layout is a count byte, then entries of handle, name length and name bytes, e.g. {2,
            // 5, 3, 'a', 'b', 'c'} gives count 2 and handle 5 named "abc"; the count is kept as
            // sent, not derived from the entries.
            if (response.data.length >= 1) {
                int bondedDeviceCount = response.data[0] & 0xFF;
                SparseArray<String> bondedDevices = new SparseArray<>();
                int index = 1;
                // A single trailing byte ends the loop and is ignored; a truncated name fails the
                // whole read and keeps the previous list.
                while (index + 2 <= response.data.length) {
                    int handle = response.data[index++] & 0xFF;
                    // The length byte is read unsigned, so the bounds check holds for every value.
                    int length = response.data[index++] & 0xFF;
                    if (index + length > response.data.length) {
                        Log.e(AirIdCardTerminal.logTag, "Invalid response data of RPC_METHOD_GET_BOND_IDX_PREFNAME_LIST");
                        return false;
                    }
                    // index moves past the name inside the copy call; the bytes are decoded with
                    // the platform default charset.
                    String name = new String(Arrays.copyOfRange(response.data, index, index += length));
                    if (name.isEmpty())
                        name = "Unknown";
                    // A repeated handle replaces the earlier name.
                    bondedDevices.put(handle, name);
                }
                this.setBondedDevices(bondedDevices, bondedDeviceCount);
                return true;
            }
        }
        return false;
    }

    // removes a bonded device by its name
    public boolean removeBondedDevice(String device) {
        // Sends the position in the array of the first equal name, which is -1 if the name is not
        // found, cast to a byte. It does not send the device's handle.
        int index = -1;
        for (int i = 0; i < this.bondedDevices.size() && index < 0; i++) {
            if (this.bondedDevices.valueAt(i).equals(device)) index = i;
        }
        return this.removeBondedDeviceAt(index);
    }

    private boolean removeBondedDeviceAt(int index) {
        // The cast keeps the low 8 bits, so -1 goes out as 0xFF and positions above 127 become
        // negative byte values.
        Response response = this.sendCommand(Command.RemoveBondedDeviceByIndex, (byte) index);
        return (response != null) && (response.status == ResponseStatus.Success);
    }

    /*
        The following methods provide notifications of status changes.
     */

    public synchronized void setTerminalListener(AirIdCardTerminalListener listener) {
        // Registration replays the current battery, card type, descriptor, signal, USB, card
        // status and bonded-device values, including defaults the device has not reported yet; the
        // encryption mode is not replayed.
        this.listener = listener;
        // send states to interface
        this.listener.onBatteryLevelChanged(this.batteryLevel);
        this.listener.onCardOSChanged(this.cardType);
        this.listener.onDeviceDescriptorReceived(this.deviceDescriptor);
        this.listener.onSignalStrengthChanged(this.signalStrength);
        this.listener.onUsbCableStatusChanged(this.usbCableStatus);
        this.listener.onCardStatusChanged(this.cardStatus);
        this.listener.onBondedDevicesChanged(this.bondedDevices, this.bondedDeviceCount);
    }

    /**
     * These setters run under the terminal lock and notify only on a real change, so repeated
     * identical notifications never reach the listener.
     */
    private synchronized void setCardStatus(CardStatus status) {
        if (this.cardStatus != status) {
            this.cardStatus = status;
            if (this.listener != null)
                this.listener.onCardStatusChanged(this.cardStatus);
        }
    }

    /**
     * Reads the cached status without taking the lock.
     */
    private CardStatus getCardStatus() {
        return this.cardStatus;
    }

    private synchronized void setBatteryLevel(byte value) {
        if (this.batteryLevel != value) {
            this.batteryLevel = value;
            if (this.listener != null)
                this.listener.onBatteryLevelChanged(this.batteryLevel);
        }
    }

    private synchronized void setCardType(@NonNull CardType OS) {
        if (!Objects.equals(this.cardType, OS)) {
            this.cardType = OS;
            if (this.listener != null)
                this.listener.onCardOSChanged(this.cardType);
        }

    }

    private synchronized void setEncryption(AirIdSettings.Encryption encryption) {
        if (this.encryption != encryption) {
            this.encryption = encryption;
            if (this.listener != null)
                this.listener.onEncryptionStatusChanged(this.encryption);
        }
    }

    /**
     * Descriptor and bonded-device setters notify on every successful read, even when nothing
     * changed.
     */
    private synchronized void setDeviceDescriptor(DeviceDescriptor deviceDescriptor) {
        this.deviceDescriptor = deviceDescriptor;
        if (this.listener != null)
            this.listener.onDeviceDescriptorReceived(this.deviceDescriptor);
    }

    private synchronized void setUsbCableStatus(short usbCableStatus) {
        if (this.usbCableStatus != usbCableStatus) {
            this.usbCableStatus = usbCableStatus;
            if (this.listener != null)
                this.listener.onUsbCableStatusChanged(this.usbCableStatus);
        }
    }

    private synchronized void setSignalStrength(short value) {
        if (this.signalStrength != value) {
            this.signalStrength = value;
            if (this.listener != null)
                this.listener.onSignalStrengthChanged(this.signalStrength);
        }
    }

    private synchronized void setBondedDevices(SparseArray<String> bondedDevices, int bondedDeviceCount) {
        this.bondedDevices = bondedDevices;
        this.bondedDeviceCount = bondedDeviceCount;
        if (this.listener != null)
            this.listener.onBondedDevicesChanged(this.bondedDevices, this.bondedDeviceCount);
    }

    // store the key of this device for automatic reconnects
    private boolean saveKey(byte[] key) {
        // edit this app's key preferences
        SharedPreferences.Editor editor = this.context.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE).edit();

        // encode key as Base64 string stored under the device address
        if (key == null)
            editor.remove(this.address);
        else
            editor.putString(this.address, Base64.encodeToString(key, Base64.DEFAULT));

        // commit writes synchronously, and its result becomes the return value that onKeyChanged
        // logs.
        return editor.commit();
    }

    // get the key of this device for automatic reconnects
    private boolean loadKey(byte[] key) {
        // Fills the caller's buffer only when a key exists for this address and decodes to exactly
        // the buffer's length; otherwise the buffer is left untouched and false is returned.
        boolean success = false;
        // read app's key preferences
        SharedPreferences preferences = this.context.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE);
        String value = preferences.getString(this.address, null);
        if (value != null) {
            byte[] decoded = Base64.decode(value, Base64.DEFAULT);
            if (decoded.length == key.length) {
                System.arraycopy(decoded, 0, key, 0, decoded.length);
                success = true;
            } else
                Log.e(logTag, "Loaded key with invalid length: " + decoded.length);
        }
        return success;
    }

}
