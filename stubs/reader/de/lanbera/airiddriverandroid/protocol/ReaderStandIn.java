/*
 * Stand-in for the AirID card reader (a Bluetooth LE device, which can't be had here): a plain
 * device on Robolectric's Bluetooth shadows, compiled with the tests and used by the start. It is
 * bonded to the phone and serves the tunnel service (one characteristic per CharacteristicType, a
 * client-config descriptor on Notification and Output2). It takes the request framing
 * GattTransceiver writes and answers in the framing it reads, answers each Command,
 * TerminalCommand and IndicationCode from its own state, sends DeviceEvent notifications, does the
 * X25519 key exchange and AES when set to AES-256, and holds a smart card (SmartCardStandIn).
 * While on, it advertises to the phone's discovery and LE scans.
 *
 * Robolectric calls the GATT callbacks inside the app's write and read calls; a phone's stack
 * calls them later on its own thread. So the stand-in swaps the gatt's callback for a relay that
 * hands every call on to the app later, on the reader's own thread.
 */
package de.lanbera.airiddriverandroid.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import de.lanbera.airiddriverandroid.TerminalCommand;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ReaderStandIn {

    public static final String NAME = "AirID Stand-in";
    public static final String ADDRESS = "AA:BB:CC:00:11:22";
    public static final int RSSI = -55;

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Notifications carry 20 bytes: the packet index, then 19 bytes of the response. */
    private static final int PACKET_SIZE = 19;
    /** How much later than the causing call a callback reaches the app. */
    private static final long CALLBACK_DELAY_MS = 10;
    private static final long ADVERTISING_INTERVAL_MS = 100;

    // Codes as DeviceEvent, CardStatus and ResponseStatus read them
    private static final byte EVENT_CARD_STATUS = 0x01;
    private static final byte EVENT_ENCRYPTION_SWITCHED = 0x03;
    private static final byte EVENT_SETTING_CHANGED = 0x05;
    private static final byte EVENT_USB_CABLE_STATUS = 0x06;
    private static final byte CARD_OUT = 0x01;
    private static final byte CARD_KNOWN_IN = 0x06;
    private static final byte SETTING_ENCRYPTION = 0x07;
    private static final byte SETTING_TYPES = 0x08;
    private static final byte SUCCESS = 0x00;
    private static final byte UNKNOWN_METHOD = 0x02;
    private static final byte METHOD_FAILURE = 0x03;
    private static final byte DECRYPT_FAILURE = 0x04;
    private static final byte KEY_NOT_SET = 0x06;

    private final Application application;
    private final BluetoothDevice device;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ReaderStandIn");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();

    private final SmartCardStandIn card = new SmartCardStandIn();
    private boolean on = true;
    private boolean cardInserted;
    private byte batteryLevel = 80;
    private byte usbCable = 0;
    private final Map<Byte, Byte> settings = new TreeMap<>();
    private final byte[] workingTimeRanges = new byte[28];
    private final TreeMap<Integer, String> bondedDevices = new TreeMap<>();
    /** Commands this reader's firmware does not know. */
    private final Set<Byte> unknownCommands = new HashSet<>();
    private String phoneName;
    private int localTime = -1;
    private byte[] key;
    private byte[] pendingKey;
    private int keyExchanges;
    private Link link;
    private BluetoothGatt asked;

    private ReaderStandIn(Application application, BluetoothDevice device) {
        this.application = application;
        this.device = device;
        // signal strength high, advertising general, display on action, backlight on action,
        // contrast medium, buzzer on, AES-128, coverage far
        byte[] values = {0x02, 0x02, 0x00, 0x01, 0x02, 0x01, 0x00, (byte) -80};
        for (int type = 1; type <= SETTING_TYPES; type++) {
            settings.put((byte) type, values[type - 1]);
        }
        // Monday to Friday from 07:30 to 18:00, the weekend unset
        Arrays.fill(workingTimeRanges, (byte) 0xFF);
        for (int day = 0; day < 5; day++) {
            workingTimeRanges[day * 4] = 0x01;
            workingTimeRanges[day * 4 + 1] = (byte) 0xC2;
            workingTimeRanges[day * 4 + 2] = 0x04;
            workingTimeRanges[day * 4 + 3] = 0x38;
        }
        bondedDevices.put(1, "Office PC");
        bondedDevices.put(2, "Laptop");
    }

    /**
     * Switches the phone's Bluetooth on and bonds this reader to it, with a card in it or not.
     */
    public static ReaderStandIn install(Application application, boolean withCard) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAME);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setCreatedBond(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ReaderStandIn reader = new ReaderStandIn(application, device);
        reader.cardInserted = withCard;
        shadow.setGattConnectionInterceptor(gatt -> reader.thread.execute(() -> reader.attach(gatt)));
        reader.thread.scheduleWithFixedDelay(reader::advertise, 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return reader;
    }

    /** The reader is set to accept the phone's next pairing request. */
    public void acceptPairing() {
        shadowOf(device).setCreatedBond(true);
    }

    /**
     * While on, the reader advertises: to the phone's discovery (ACTION_FOUND with name and
     * RSSI) and to its LE scans (the tunnel service in the advertising record).
     */
    private void advertise() {
        if (RuntimeEnvironment.getApplication() != application) {
            // the phone it was bonded to is gone: this run is over
            thread.shutdown();
            return;
        }
        if (!on) {
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter.isDiscovering()) {
            application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, NAME)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) RSSI));
        }
        byte[] record = advertisingRecord();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the tunnel service's 128-bit UUID and the name, as advertising data structures. */
    private static byte[] advertisingRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        UUID uuid = GattTransceiver.TUNNEL_SERVICE_UUID;
        record.write(17);
        record.write(0x07);
        for (long half : new long[]{uuid.getLeastSignificantBits(), uuid.getMostSignificantBits()}) {
            for (int i = 0; i < 8; i++) {
                record.write((int) (half >> (8 * i)));
            }
        }
        byte[] name = NAME.getBytes();
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        return record.toByteArray();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public SmartCardStandIn getCard() {
        return card;
    }

    public void insertCard() {
        call(() -> {
            cardInserted = true;
            card.reset();
            notifyEvent(EVENT_CARD_STATUS, CARD_KNOWN_IN, (byte) 0);
            return null;
        });
    }

    public void removeCard() {
        call(() -> {
            cardInserted = false;
            card.reset();
            notifyEvent(EVENT_CARD_STATUS, CARD_OUT, (byte) 0);
            return null;
        });
    }

    /** Switched off, the reader drops its link and takes no new one until switched on. */
    public void switchOff() {
        call(() -> {
            on = false;
            drop();
            return null;
        });
    }

    /** Switched on, the reader takes the link the phone asked for while it was off. */
    public void switchOn() {
        call(() -> {
            on = true;
            if (asked != null) {
                attach(asked);
                asked = null;
            }
            return null;
        });
    }

    /** The reader's own switch between AES-128 and AES-256, as its owner sets it on the device. */
    public void setEncryption(boolean aes256) {
        call(() -> {
            byte value = (byte) (aes256 ? 1 : 0);
            settings.put(SETTING_ENCRYPTION, value);
            notifyEvent(EVENT_ENCRYPTION_SWITCHED, value, (byte) 0);
            return null;
        });
    }

    /** The reader loses the key it agreed with the phone. */
    public void forgetKey() {
        call(() -> key = null);
    }

    public void setBatteryLevel(byte level) {
        call(() -> batteryLevel = level);
    }

    /** The reader's firmware lacks this command, as an older one may, and answers it as unknown. */
    public void withoutCommand(Command command) {
        call(() -> unknownCommands.add(command.getCode()));
    }

    public void setUsbCable(byte status) {
        call(() -> usbCable = status);
    }

    public int getKeyExchanges() {
        return call(() -> keyExchanges);
    }

    public Byte getSetting(int type) {
        return call(() -> settings.get((byte) type));
    }

    public byte[] getWorkingTimeRanges() {
        return call(workingTimeRanges::clone);
    }

    public List<String> getBondedDevices() {
        return call(() -> new ArrayList<>(bondedDevices.values()));
    }

    public String getPhoneName() {
        return call(() -> phoneName);
    }

    /** Minutes since Sunday 00:00 the phone sent, -1 before it did. */
    public int getLocalTime() {
        return call(() -> localTime);
    }

    private <T> T call(Callable<T> task) {
        try {
            return thread.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void later(Runnable task) {
        thread.schedule(task, CALLBACK_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private boolean aes256() {
        return settings.get(SETTING_ENCRYPTION) == 1;
    }

    // region link

    /**
     * One GATT connection: the app's gatt, its callback and the service the reader serves on it.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Map<BluetoothGattCharacteristic, CharacteristicType> types = new HashMap<>();
        final Map<CharacteristicType, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        /** Multi-packet request under way (Prepare, Input), and its answer for Process2. */
        int expected;
        ByteArrayOutputStream input;
        byte[] answer;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = shadowOf(gatt);
            this.app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(GattTransceiver.TUNNEL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (CharacteristicType type : CharacteristicType.values()) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(type.toUuid(),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // Robolectric answers no read of a characteristic without a value
                characteristic.setValue(new byte[0]);
                if (type == CharacteristicType.Notification || type == CharacteristicType.Output2) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadow.allowCharacteristicNotification(characteristic);
                }
                service.addCharacteristic(characteristic);
                types.put(characteristic, type);
                characteristics.put(type, characteristic);
            }
            shadow.addDiscoverableService(service);
            shadow.setRssi(RSSI);
            shadow.setGattCallback(this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                    link = null;
                }
                app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            later(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            afterTheCall(() -> {
                List<byte[]> packets = new ArrayList<>();
                int result = received(types.get(characteristic), value, packets);
                app.onCharacteristicWrite(gatt, characteristic, result);
                for (byte[] packet : packets) {
                    send(CharacteristicType.Output2, packet);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            afterTheCall(() -> {
                if (types.get(characteristic) != CharacteristicType.Process2 || answer == null) {
                    app.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED);
                    return;
                }
                byte[] response = answer;
                answer = null;
                characteristic.setValue(new byte[]{(byte) response.length, (byte) (response.length >> 8), 1, PACKET_SIZE});
                app.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                for (byte[] packet : packets(response)) {
                    send(CharacteristicType.Output2, packet);
                }
            });
        }

        /**
         * Hands a write's or read's callback on later, once the app's call has returned (the app
         * writes and reads in methods synchronized on its callback), as a phone's stack does.
         */
        private void afterTheCall(Runnable callback) {
            later(() -> {
                synchronized (app) {
                    // waits for the app's call to return
                }
                callback.run();
            });
        }

        /**
         * Takes one write of the app's; a request's answer goes into packets.
         *
         * @return the GATT status of the write
         */
        private int received(CharacteristicType type, byte[] value, List<byte[]> packets) {
            switch (type) {
                case Indication:
                    return indication(value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                case Transmit: {
                    int length = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
                    byte[] response = answer(Arrays.copyOfRange(value, 2, 2 + length));
                    // single-packet answer: the 4-byte header leads packet 0
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    int total = 4 + response.length;
                    stream.write(total);
                    stream.write(total >> 8);
                    stream.write(1);
                    stream.write(PACKET_SIZE);
                    stream.write(response, 0, response.length);
                    packets.addAll(packets(stream.toByteArray()));
                    return BluetoothGatt.GATT_SUCCESS;
                }
                case Prepare:
                    expected = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
                    input = new ByteArrayOutputStream();
                    return BluetoothGatt.GATT_SUCCESS;
                case Input:
                    if (input == null) {
                        return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                    }
                    input.write(value, 0, value.length);
                    if (input.size() >= expected) {
                        answer = answer(input.toByteArray());
                        input = null;
                    }
                    return BluetoothGatt.GATT_SUCCESS;
                default:
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
        }

        private void send(CharacteristicType type, byte[] value) {
            BluetoothGattCharacteristic characteristic = characteristics.get(type);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private void attach(BluetoothGatt gatt) {
        if (!on) {
            asked = gatt;
            return;
        }
        link = new Link(gatt);
        link.shadow.notifyConnection(ADDRESS);
    }

    private void drop() {
        if (link != null) {
            link.shadow.notifyDisconnection(ADDRESS);
            link = null;
        }
    }

    /** Sends an event notification, later than what caused it. */
    private void notifyEvent(byte event, byte param1, byte param2) {
        later(() -> {
            if (link != null) {
                link.send(CharacteristicType.Notification, new byte[]{event, param1, param2});
            }
        });
    }

    /** Splits a response into Output2 packets, each led by its index. */
    private static List<byte[]> packets(byte[] stream) {
        List<byte[]> packets = new ArrayList<>();
        for (int offset = 0, index = 0; offset < stream.length; offset += PACKET_SIZE, index++) {
            byte[] chunk = Arrays.copyOfRange(stream, offset, Math.min(stream.length, offset + PACKET_SIZE));
            byte[] packet = new byte[chunk.length + 1];
            packet[0] = (byte) index;
            System.arraycopy(chunk, 0, packet, 1, chunk.length);
            packets.add(packet);
        }
        return packets;
    }

    // endregion

    // region requests

    /**
     * Answers one request packet, encrypted or not.
     *
     * @return the status byte followed by the response data
     */
    private byte[] answer(byte[] request) {
        boolean encrypted = request.length > 1 && request[0] == Command.EncryptionMarker.getCode();
        byte[] packet = request;
        if (encrypted) {
            if (key == null) {
                return new byte[]{DECRYPT_FAILURE};
            }
            try {
                packet = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(request, 1, request.length));
            } catch (GeneralSecurityException e) {
                return new byte[]{DECRYPT_FAILURE};
            }
        } else if (aes256() && request[0] != Command.ExchangeKey.getCode()) {
            return new byte[]{KEY_NOT_SET};
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte status = command(packet[0], Arrays.copyOfRange(packet, 1, packet.length), data);
        byte[] response = data.toByteArray();
        if (encrypted && status == SUCCESS && response.length > 0) {
            try {
                response = aes(Cipher.ENCRYPT_MODE, response);
            } catch (GeneralSecurityException e) {
                return new byte[]{METHOD_FAILURE};
            }
        }
        byte[] answer = new byte[response.length + 1];
        answer[0] = status;
        System.arraycopy(response, 0, answer, 1, response.length);
        return answer;
    }

    private byte command(byte code, byte[] params, ByteArrayOutputStream out) {
        if (unknownCommands.contains(code)) {
            return UNKNOWN_METHOD;
        } else if (code == Command.GetDeviceDescriptor.getCode()) {
            writeDescriptor(out);
        } else if (code == Command.SCard.getCode()) {
            return smartCard(params, out);
        } else if (code == Command.SetMobDeviceName.getCode()) {
            phoneName = new String(params);
        } else if (code == Command.GetBatteryLevel.getCode()) {
            out.write(batteryLevel);
        } else if (code == Command.GetCardInfo.getCode()) {
            if (!cardInserted) {
                return METHOD_FAILURE;
            }
            out.write(new byte[]{0x00, 0x0A, 0x00}, 0, 3);
        } else if (code == Command.GetSettings.getCode()) {
            for (Map.Entry<Byte, Byte> setting : settings.entrySet()) {
                out.write(setting.getKey());
                out.write(setting.getValue());
            }
        } else if (code == Command.SetLocalTime.getCode()) {
            if (params.length != 2) {
                return METHOD_FAILURE;
            }
            localTime = (params[0] & 0xFF) | ((params[1] & 0xFF) << 8);
        } else if (code == Command.GetWorkingTimeRanges.getCode()) {
            out.write(workingTimeRanges, 0, workingTimeRanges.length);
        } else if (code == Command.SetWorkingTimeRanges.getCode()) {
            if (params.length != workingTimeRanges.length) {
                return METHOD_FAILURE;
            }
            System.arraycopy(params, 0, workingTimeRanges, 0, params.length);
        } else if (code == Command.GetBondedDevices.getCode()) {
            out.write(bondedDevices.size());
            for (Map.Entry<Integer, String> bonded : bondedDevices.entrySet()) {
                byte[] name = bonded.getValue().getBytes();
                out.write(bonded.getKey());
                out.write(name.length);
                out.write(name, 0, name.length);
            }
        } else if (code == Command.RemoveBondedDeviceByIndex.getCode()) {
            int index = params.length == 1 ? params[0] : -1;
            if (index < 0 || index >= bondedDevices.size()) {
                return METHOD_FAILURE;
            }
            bondedDevices.remove(new ArrayList<>(bondedDevices.keySet()).get(index));
        } else if (code == Command.ExchangeKey.getCode()) {
            return exchangeKey(params, out);
        } else {
            return UNKNOWN_METHOD;
        }
        return SUCCESS;
    }

    private byte smartCard(byte[] params, ByteArrayOutputStream out) {
        if (!cardInserted) {
            return METHOD_FAILURE;
        }
        if (params.length < 1) {
            return UNKNOWN_METHOD;
        }
        byte[] data = Arrays.copyOfRange(params, 1, params.length);
        if (params[0] == TerminalCommand.Reset.getCode()) {
            card.reset();
            out.write(SmartCardStandIn.ATR, 0, SmartCardStandIn.ATR.length);
        } else if (params[0] == TerminalCommand.APDU.getCode()) {
            byte[] response = card.transmit(data);
            out.write(response, 0, response.length);
        } else if (params[0] == TerminalCommand.Shutdown.getCode()) {
            card.reset();
        } else {
            return UNKNOWN_METHOD;
        }
        return SUCCESS;
    }

    /** The phone sends the base point and its public key; the reader answers with its own. */
    private byte exchangeKey(byte[] params, ByteArrayOutputStream out) {
        if (params.length != 64) {
            return METHOD_FAILURE;
        }
        byte[] scalar = new byte[32];
        random.nextBytes(scalar);
        byte[] basePoint = new byte[32];
        basePoint[0] = 9;
        byte[] own = new byte[32];
        X25519.scalarMult(scalar, 0, basePoint, 0, own, 0);
        pendingKey = new byte[32];
        X25519.scalarMult(scalar, 0, params, 32, pendingKey, 0);
        keyExchanges++;
        out.write(own, 0, own.length);
        return SUCCESS;
    }

    private byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** Descriptor block as DeviceDescriptor.parse reads it. */
    private static void writeDescriptor(ByteArrayOutputStream out) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        attribute(block, "Firmware", "2.1.0".getBytes());
        attribute(block, "Hardware", "B".getBytes());
        attribute(block, "Serial", new byte[]{0x70, 0x00, 0x12, 0x34, 0x56});
        attribute(block, "MAC", new byte[]{0x22, 0x11, 0x00, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA});
        out.write(block.size());
        out.write(block.toByteArray(), 0, block.size());
    }

    private static void attribute(ByteArrayOutputStream out, String name, byte[] value) {
        out.write(2 + name.length() + value.length);
        out.write(name.length());
        out.write(name.getBytes(), 0, name.length());
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /** Takes an indication: code, then two parameters. @return false when it can't be done */
    private boolean indication(byte[] value) {
        if (value.length != 3) {
            return false;
        }
        byte code = value[0];
        if (code == IndicationCode.RepeatCardStatus.getCode()) {
            notifyEvent(EVENT_CARD_STATUS, cardInserted ? CARD_KNOWN_IN : CARD_OUT, (byte) 0);
        } else if (code == IndicationCode.RepeatUsbCableStatus.getCode()) {
            notifyEvent(EVENT_USB_CABLE_STATUS, usbCable, (byte) 0);
        } else if (code == IndicationCode.RepeatEncryptionStatus.getCode()) {
            notifyEvent(EVENT_ENCRYPTION_SWITCHED, settings.get(SETTING_ENCRYPTION), (byte) 0);
        } else if (code == IndicationCode.SetSetting.getCode()) {
            if (value[1] < 1 || value[1] > SETTING_TYPES) {
                return false;
            }
            settings.put(value[1], value[2]);
            notifyEvent(EVENT_SETTING_CHANGED, value[1], value[2]);
            if (value[1] == SETTING_ENCRYPTION) {
                notifyEvent(EVENT_ENCRYPTION_SWITCHED, value[2], (byte) 0);
            }
        } else if (code == IndicationCode.SaveEncryptionKey.getCode()) {
            if (pendingKey == null) {
                return false;
            }
            key = pendingKey;
            pendingKey = null;
        } else if (code == IndicationCode.PostDisconnection.getCode()) {
            later(this::drop);
        } else {
            return false;
        }
        return true;
    }

    // endregion
}
