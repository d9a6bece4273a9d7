/*
 * Drives a Bluetooth LE GATT link to a device that tunnels request/response commands over a fixed
 * set of characteristics, optionally AES-encrypted with a key agreed over Curve25519. Connection
 * setup steps from GATT callbacks go to a single-thread executor. Write, read and notification
 * callbacks update volatile state fields and the packets map, which the calling thread polls in
 * busy-wait loops. Setup runs connect, service discovery, then two descriptor writes in turn
 * before connected becomes true and onConnected fires. A command goes out either as one Transmit
 * write or as a Prepare write plus chunked Input writes, and its reply is rebuilt from indexed
 * Output2 notifications.
 */
package de.lanbera.airiddriverandroid.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.utility.BluetoothLowEnergyUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passes itself to BluetoothLowEnergyUtil.connect and, as a BluetoothGattCallback, receives the
 * completions of the operations it starts, so issuing and completing an operation happen on
 * different threads.
 */
public class GattTransceiver extends BluetoothGattCallback {

    @NonNull
    private static final String TAG = GattTransceiver.class.getSimpleName();

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing the
     * enable-notification value to it makes the remote side start sending notifications for its
     * characteristic.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");



    /**
     * Filled in onServicesDiscovered by matching each tunnel-service characteristic UUID against
     * CharacteristicType; the callbacks identify a characteristic by reference equality with these
     * entries.
     */
    @NonNull
    private final Map<CharacteristicType, BluetoothGattCharacteristic> characteristics;

    @NonNull
    private final Context context;
    @NonNull
    private final BluetoothDevice device;
    @NonNull
    private final DeviceCallback callback;
    /**
     * Set by connect and cleared by disconnect; null makes isDisconnected true and makes the read
     * and write helpers refuse.
     */
    private BluetoothGatt gatt;

    /**
     * Client configuration descriptors of Notification and Output2; onDescriptorWrite tells which
     * write completed by comparing against these references.
     */
    private BluetoothGattDescriptor notificationDescriptor;
    private BluetoothGattDescriptor output2Descriptor;

    /**
     * Single thread, so setup steps posted from GATT callbacks run one at a time in submission
     * order.
     */
    @NonNull
    private final ExecutorService executor;

    /**
     * Both ciphers share one AES key; they and the two flags below are read and written only under
     * cipherLock.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private boolean encrypted;
    /**
     * When true, the next transmit runs a key exchange before sending its packet.
     */
    private boolean keyNeedsExchange;
    private final Object cipherLock;

    /**
     * Written from GATT callback threads and polled by the sending thread, hence volatile;
     * transmit returns once it reaches READY or FAILED or a timeout hits.
     */
    private volatile TransmitState transmitState;
    private volatile IndicationState indicationState;
    /**
     * Message stored together with the FAILED state and logged by the waiting thread.
     */
    private String responseError;
    private String indicationError;
    /**
     * Bytes being sent: the length-prefixed frame for a Transmit write, or the whole payload that
     * the Prepare path cuts into Input chunks.
     */
    private byte[] pendingData;

    /**
     * Reassembly plan for the reply, guarded by packetLock: total length including header, chunk
     * size, chunk count and size of the final chunk; zeroed at the start of each transmit attempt.
     */
    private int expectedLength;
    private int packetSize;
    private int packetCount;
    private int lastPacketSize;
    /**
     * Position in pendingData of the next Input chunk.
     */
    private int inputOffset;

    /**
     * Becomes true only after the Output2 descriptor write completes; both wait loops end as soon
     * as it turns false.
     */
    private volatile boolean connected;

    public static
    @NonNull
    final UUID TUNNEL_SERVICE_UUID = UUID.fromString("723E2EE5-F0AA-4F13-A557-6B3F0E916803");

    private boolean connecting;
    /**
     * Updated from CardStatus notifications; a pending SCard transmit gives up when this goes
     * false.
     */
    private volatile boolean cardPresent;

    private final Object packetLock;
    /**
     * Reply chunks from Output2 notifications keyed by their leading index byte; a repeated index
     * overwrites the earlier chunk.
     */
    private SparseArray<byte[]> packets;

    /**
     * Once set, connect does not start a new connection attempt.
     */
    private boolean released;
    /**
     * Held for a whole indication or transmit, so one exchange with the device is in flight at a
     * time; synchronized is reentrant, which lets exchangeKey call transmit and sendIndicationCode
     * while it is held.
     */
    @NonNull
    private final Object indicationLock;

    /**
     * Builds an idle transceiver; nothing touches Bluetooth until connect is called.
     */
    public GattTransceiver(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull DeviceCallback callback) {
        this.characteristics = new HashMap<>();
        this.connecting = false;
        this.context = context;
        this.device = device;
        this.callback = callback;

        this.indicationLock = new Object();
        this.executor = Executors.newSingleThreadExecutor();
        this.cipherLock = new Object();
        this.indicationState = IndicationState.READY;
        this.transmitState = TransmitState.READY;
        this.packetLock = new Object();
        this.packets = new SparseArray<>();
    }

    /**
     * Shared by all instances: addresses whose GATT cache was already refreshed, so a missing
     * tunnel service triggers at most one refresh per address before it is reported as an error.
     */
    private static Set<String> resetAddresses = new HashSet<>();

    /**
     * Starts a connection attempt at most once; returns true while an attempt exists and the
     * object is not released. A null result from the utility leaves connecting false, so a later
     * call tries again.
     */
    public synchronized boolean connect() {
        if(!connecting && !released) {
            gatt = BluetoothLowEnergyUtil.connect(context, device, this);
            connecting =  gatt != null;
        }

        return connecting && !released;
    }

    /**
     * Drops the link reference right away; the GATT object itself is closed when the disconnected
     * state change reaches onConnectionStateChange.
     */
    public synchronized void disconnect() {
        if(gatt != null) {
            connected = false;
            gatt.disconnect();
            gatt = null;
        }
    }

    /**
     * Disconnects before marking released, and after that connect refuses to start again.
     */
    public synchronized void release() {
        disconnect();
        released = true;
    }

    /**
     * Reports only whether a gatt reference is held, not whether setup finished; use connected
     * state via callbacks for that.
     */
    public boolean isDisconnected() {
        return gatt == null;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Reflects the last CardStatus notification; false until one arrives.
     */
    public boolean isCardPresent() {
        return cardPresent;
    }

    /**
     * Keeps a copy of gatt before release(), since disconnect nulls the field and the copy is
     * still needed for close.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            executor.shutdownNow();
            BluetoothGatt gatt = this.gatt;
            release();
            if (gatt != null) {
                gatt.close();
            }
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                Log.e(TAG, "exception in super.finalize ", t);
            }
        }
    }

    /**
     * encrypted is set only after both ciphers are initialized; on any exception the error is
     * logged and the flags keep their old values. exchangeKey passes a 32 byte shared secret,
     * which AES accepts as a key.
     */
    public void initCipher(@NonNull byte[] key) {
        synchronized (cipherLock) {
            try {
                SecretKeySpec spec = new SecretKeySpec(key, "AES");

                // ECB with PKCS5 padding always adds padding: 20 plain bytes become 32, and 16
                // bytes also become 32.
                encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

                encryptCipher.init(Cipher.ENCRYPT_MODE, spec);
                decryptCipher.init(Cipher.DECRYPT_MODE, spec);
                encrypted = true;
                keyNeedsExchange = false;
            } catch (Throwable t) {
                Log.e(TAG, "Exception while get AES cipher", t);
            }
        }
    }

    /**
     * Also resets keyNeedsExchange, so callers that want a new exchange must set the flag after
     * calling this.
     */
    public void clearCipher() {
        synchronized (cipherLock) {
            encryptCipher = null;
            decryptCipher = null;
            encrypted = false;
            keyNeedsExchange = false;
        }
    }

    /**
     * Read under cipherLock so it sees the value set by initCipher or clearCipher on another
     * thread.
     */
    public boolean isEncrypted() {
        synchronized (cipherLock) {
            return encrypted;
        }
    }

    /**
     * The flag is consumed by the next transmit, which runs exchangeKey before sending.
     */
    public void setKeyNeedsExchange(boolean keyNeedsExchange) {
        synchronized (cipherLock) {
            this.keyNeedsExchange = keyNeedsExchange;
        }
    }

    /**
     * Same as sending the code with both parameters zero.
     */
    public boolean sendIndicationCode(@NonNull IndicationCode code) {
        return sendIndicationCodeWithParam(code, (short)0);
    }

    public boolean sendIndicationCodeWithParam(@NonNull IndicationCode code, short param1) {
        return sendIndicationCodeWithParams(code, param1, (short)0);
    }

    /**
     * Writes a three byte indication and waits up to 10 seconds for onCharacteristicWrite to
     * report the outcome; returns true only when the write completed with success. Each parameter
     * is cut to its low byte, so 300 goes out as 44.
     */
    public boolean sendIndicationCodeWithParams(@NonNull IndicationCode code, short param1, short param2) {
        Log.v(TAG, "Indication=" + code + ": param1=" + param1 + ", param2=" + param2);

        synchronized (indicationLock) {
            boolean result = false;

            byte[] data = new byte[3];

            data[0] = code.getCode();
            data[1] = (byte)param1;
            data[2] = (byte)param2;

            // Set before the write so a fast completion callback cannot be overwritten afterwards.
            indicationState = IndicationState.WRITE_INDICATION;

            if (writeCharacteristic(CharacteristicType.Indication, data)) {
                long startTime = System.currentTimeMillis();

                // Busy wait with yield; it ends on disconnect, success, failure or after 10
                // seconds.
                do {
                    Thread.yield();

                    if (!connected) {
                        Log.i(TAG, "Disconnected while waiting for indication");
                        break;
                    }

                    if (indicationState == IndicationState.READY) {
                        result = true;
                        break;
                    }

                    if (indicationState == IndicationState.FAILED) {
                        Log.e(TAG, indicationError);
                        break;
                    }

                    if (System.currentTimeMillis() - startTime >= 10_000) {
                        Log.e(TAG, "Indication timeout");
                        break;
                    }
                } while (true);
            } else {
                Log.e(TAG, "Write Indication characteristic value failed");
            }
            return result;
        }
    }

    @Nullable
    public Response transceive(@NonNull CommandFactory factory, @NonNull byte... data) {
        return transmit(factory.createPacket(data));
    }

    /**
     * Sends one command and waits for its reply; returns null on disconnect, card removal during
     * SCard, write or crypto failure, protocol error or timeout, otherwise the decoded Response,
     * which may carry a non-success status. At most two attempts run: an attempt leaves through
     * break waitLoop only when the reply asks for a new key, and the next attempt first runs the
     * key exchange.
     */
    @Nullable
    public Response transmit(@NonNull PacketBuilder packet) {
        for(int i = 0; i < 2; i++) {
            synchronized (indicationLock) {
            synchronized (cipherLock) {
                // Flags are cleared before exchangeKey, which itself calls transmit; otherwise
                // that nested call would start another exchange. A failed exchange releases the
                // transceiver, so the following write fails and this call returns null.
                if (keyNeedsExchange) {
                    encrypted = false;
                    keyNeedsExchange = false;
                    callback.onExchangingKeys();

                    boolean result = exchangeKey();
                    callback.onKeysExchanged(result);
                    if (!result) {
                        release();
                    }
                }
            }
            }

            // Reassembly state is reset before the request goes out, since Output2 chunks for this
            // reply may arrive as soon as the write completes.
            synchronized (indicationLock) {
                synchronized (packetLock) {
                    expectedLength = 0;
                    packetSize = 0;
                    packetCount = 0;
                    lastPacketSize = 0;

                    packets.clear();
                }

                byte[] data = packet.toByteArray();
                // The choice between one Transmit write and the Prepare/Input path is made on the
                // plain packet size, before encryption adds bytes.
                boolean singlePacket = data.length <= 20;

                synchronized (cipherLock) {
                    if (encrypted) {
                        try {
                            // Encrypted frames are the marker code followed by the ciphertext,
                            // e.g. 20 plain bytes become 1 + 32 = 33 bytes.
                            byte[] temp = encryptCipher.doFinal(data);

                            data = new byte[temp.length + 1];
                            data[0] = Command.EncryptionMarker.getCode();

                            System.arraycopy(temp, 0, data, 1, temp.length);
                        } catch (Throwable t) {
                            Log.e(TAG, "Exception while encrypting", t);
                            // These breaks leave the attempt loop, so transmit returns null.
                            break;
                        }
                    }
                }

                if (singlePacket) {
                    if (!sendTransmit(data)) {
                        break;
                    }
                } else {
                    if (!sendPrepare(data)) {
                        break;
                    }
                }

                long startTime = System.currentTimeMillis();

                // Tracks the previous state so the response timer restarts when WAIT_FOR_RESPONSE
                // is first seen.
                TransmitState oldState = transmitState;

                waitLoop:
                do {
                    Thread.yield();

                    if (!connected) {
                        Log.i(TAG, "Disconnected while waiting for transmit");
                        return null;
                    }

                    if (!cardPresent && packet.command == Command.SCard) {
                        Log.i(TAG, "Card removed while waiting for scard transmit");
                        return null;
                    }

                    // Polled on each pass; it builds a reply only once every expected chunk is
                    // stored, and then switches the state to READY.
                    Response result = readResponse(singlePacket);

                    if (transmitState == TransmitState.READY) {
                        synchronized (cipherLock) {
                            if (result != null) {
                                switch (result.status) {
                                    case Success: {
                                        // Only a successful, non-empty payload is decrypted; a
                                        // decrypt exception drops the whole reply.
                                        if (encrypted && result.data.length > 0) {
                                            try {
                                                result.data = decryptCipher.doFinal(result.data);
                                            } catch (Throwable t) {
                                                Log.e(TAG, "Exception while decrypting", t);
                                                return null;
                                            }
                                        }

                                        break;
                                    }

                                    case DecryptFailure:
                                    case IncorrectEncryptionFormat: {
                                        // clearCipher resets keyNeedsExchange, so it must run
                                        // before the flag is set again below.
                                        clearCipher();

                                        callback.onKeyChanged(null);

                                        keyNeedsExchange = true;

                                        // Retry the command after a new key exchange
                                        if (packet.command != Command.ExchangeKey)
                                            break waitLoop;

                                        break;
                                    }

                                    // KeyNotSet always moves on to the next attempt, which begins
                                    // with a key exchange.
                                    case KeyNotSet: {
                                        keyNeedsExchange = true;
                                        break waitLoop;
                                    }

                                    case MethodFailure:
                                        // The PostDisconnection indication is sent while
                                        // indicationLock and cipherLock are held; this works
                                        // because both monitors are reentrant for the same thread.
                                        if (packet.command == Command.ExchangeKey) {
                                            if (result.data.length < 1)
                                                break;

                                            if (result.data[0] == 3) {
                                                Log.i(TAG, "Triggering post disconnect");

                                                sendIndicationCode(IndicationCode.PostDisconnection);
                                            }
                                        }
                                }
                            }
                        }

                        if (result != null && result.status != ResponseStatus.Success) {
                            Log.e(TAG, "Transmit " + packet.command + " failed with status " + result.status);
                        }

                        return result;
                    }

                    if (transmitState == TransmitState.FAILED) {
                        Log.e(TAG, responseError);
                        return null;
                    }

                    // Until the reply phase starts, the whole exchange including all Input writes
                    // may take 20 seconds; once WAIT_FOR_RESPONSE is seen the reply must be
                    // complete within 2 seconds of that moment.
                    long currentTime = System.currentTimeMillis();

                    if (transmitState == TransmitState.WAIT_FOR_RESPONSE) {
                        if (oldState != TransmitState.WAIT_FOR_RESPONSE) {
                            startTime = System.currentTimeMillis();
                        }

                        if (currentTime - startTime >= 2_000) {
                            Log.e(TAG, "Transmit response timeout");
                            return null;
                        }
                    } else {
                        if (currentTime - startTime >= 20_000) {
                            Log.e(TAG, "Transmit timeout");
                            return null;
                        }
                    }

                    oldState = transmitState;
                } while (true);
            }
        }

        return null;
    }

    /**
     * Starts the multi-chunk path by writing the payload length as two bytes, low byte first (45
     * bytes give 0x2D, 0x00); each completed Prepare or Input write then calls
     * writeNextInputPacket for the next chunk.
     */
    private boolean sendPrepare(@NonNull byte[] data) {
        boolean result = false;

        pendingData = data;

        byte[] buffer = new byte[2];

        buffer[0] = (byte)(pendingData.length & 0xFF);
        buffer[1] = (byte)((pendingData.length >> 8) & 0xFF);

        // Reset before the write, since its completion callback reads inputOffset and the state at
        // once.
        inputOffset = 0;
        transmitState = TransmitState.WRITE_PREPARE;

        if (!writeCharacteristic(CharacteristicType.Prepare, buffer)) {
            Log.e(TAG, "Write Prepare characteristic value failed");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Frames the payload with a two byte length, low byte first, e.g. 5 bytes go out as 0x05, 0x00
     * and the five bytes; a successful write completion moves the state to WAIT_FOR_RESPONSE.
     */
    private boolean sendTransmit(@NonNull byte[] data) {
        boolean result = false;

        pendingData = new byte[data.length + 2];

        pendingData[0] = (byte)(data.length & 0xFF);
        pendingData[1] = (byte)((data.length >> 8) & 0xFF);

        if (data.length > 0) {
            System.arraycopy(data, 0, pendingData, 2, data.length);
        }

        transmitState = TransmitState.WRITE_TRANSMIT;

        if (!writeCharacteristic(CharacteristicType.Transmit, pendingData)) {
            Log.e(TAG, "Write Transmit characteristic value failed");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Called repeatedly from the transmit loop; returns null until a complete reply is stored. In
     * the single-write path chunk 0 carries the packet info, so expectedLength is parsed here; in
     * the Prepare path handleProcess2 has already set it from the Process2 read.
     */
    @Nullable
    private Response readResponse(boolean singlePacket) {
        Response result = null;

        if (transmitState == TransmitState.WAIT_FOR_RESPONSE) {
            synchronized (packetLock) {
                if (expectedLength <= 0) {
                    if (singlePacket) {
                        byte[] data = this.packets.get(0);

                        if (data != null) {
                            if (data.length < 5) {
                                setTransmitFailed("Invalid packet info size " + data.length);
                            } else {
                                // Chunk 0 starts with the length (two bytes, low first), an
                                // indicator that must be 1, the chunk size and, at offset 4, the
                                // status; the length counts these five header bytes.
                                expectedLength = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);

                                int ind = data[2] & 0xFF;
                                packetSize = data[3] & 0xFF;

                                if (expectedLength < 5 || ind != 1 || packetSize <= 0) {
                                    setTransmitFailed("Invalid packet info (size=" + expectedLength + ", ind=" + ind + ", pack=" + packetSize + ")");
                                } else {
                                    // Example: length 45 with chunk size 20 gives 2 full chunks
                                    // and a remainder of 5, so packetCount is 3 and lastPacketSize
                                    // is 5; length 40 gives 2 chunks of 20.
                                    packetCount = expectedLength / packetSize;
                                    lastPacketSize = expectedLength % packetSize;

                                    if (lastPacketSize == 0) {
                                        lastPacketSize = packetSize;
                                    } else {
                                        packetCount++;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Keeps waiting until the number of stored chunks equals packetCount.
                    if (packetCount <= 0 || packetCount != packets.size()) {
                        // Await all packets
                    } else {
                        // Header bytes to skip in chunk 0: five in the single-write path, only the
                        // status byte in the Prepare path.
                        int headerSize = singlePacket ? 5 : 1;

                        result = new Response();
                        result.data = new byte[expectedLength - headerSize];

                        for(int i = 0; i < packetCount; i++) {
                            byte[] packetData = this.packets.get(i);

                            if (packetData != null) {
                                if (((i < packetCount - 1) && packetData.length != packetSize) || (i == packetCount - 1 && packetData.length != lastPacketSize)) {
                                    setTransmitFailed("Packet " + i + " has incorrect data size: " + packetData.length);
                                    return null;
                                }

                                if (i == 0) {
                                    // The status code sits in the last header byte of chunk 0.
                                    result.status = ResponseStatus.fromCode(packetData[headerSize - 1]);

                                    if (packetData.length > headerSize) {
                                        System.arraycopy(packetData, headerSize, result.data, 0, packetData.length - headerSize);
                                    }
                                } else {
                                    // Chunk i starts at i * packetSize in the full reply, minus
                                    // the header; with size 20 and header 5, chunk 1 fills
                                    // data[15..35) and a last chunk of 5 bytes fills data[35..40)
                                    // of a 40 byte payload.
                                    System.arraycopy(packetData, 0, result.data, i * packetSize - headerSize, packetData.length);
                                }
                            } else {
                                setTransmitFailed("Packet with index " + i + " not found");
                                return null;
                            }
                        }

                        setTransmitReady();
                    }
                }
            }
        }

        return result;
    }

    private void setIndicationFailed(String error) {
        indicationState = IndicationState.FAILED;
        indicationError = error;
    }

    private void setIndicationReady() {
        indicationState = IndicationState.READY;
    }

    private void setTransmitFailed(String error) {
        transmitState = TransmitState.FAILED;
        responseError = error;
    }

    private void setTransmitReady() {
        transmitState = TransmitState.READY;
    }

    /**
     * Clamps a random 32 byte scalar and derives its public value from the Curve25519 base point
     * (u = 9), sends both with ExchangeKey, then derives the shared secret from the device's
     * reply. The secret becomes the AES key and is reported through onKeyChanged only after the
     * device acknowledges SaveEncryptionKey. The caller cleared encrypted, so this request and
     * reply travel unencrypted; any failure returns false.
     */
    private boolean exchangeKey() {
        boolean state = false;

        SecureRandom random = new SecureRandom();

        byte[] privateKey = new byte[32];
        byte[] basePoint = new byte[32];

        random.nextBytes(privateKey);

        basePoint[0] = 0x09;

        Curve25519Helper.clampScalar(privateKey);

        byte[] publicKey = new byte[32];

        Curve25519Helper.computeSharedSecret(publicKey, privateKey, basePoint);

        PacketBuilder packet = new PacketBuilder(Command.ExchangeKey).writeAll(basePoint, publicKey);

        Log.i(TAG, "Exchanging keys...");

        Response result = transmit(packet);

        if (result == null) {
            Log.e(TAG, "Exchange key failed");
        } else if (result.status != ResponseStatus.Success) {
            Log.e(TAG, "Exchange key failed with status " + result.status);
        } else if (result.data.length < 32) {
            Log.e(TAG, "Exchange key returns key with invalid size: " + result.data.length);
        } else {
            Log.i(TAG, "Exchange key success");

            byte[] readerPublicKey = result.data;
            byte[] shared = new byte[32];

            Curve25519Helper.computeSharedSecret(shared, privateKey, readerPublicKey);

            if (!sendIndicationCode(IndicationCode.SaveEncryptionKey)) {
                Log.e(TAG, "Send save key encryption failed");
            } else {
                initCipher(shared);
                state = true;

                callback.onKeyChanged(shared);
            }
        }
        return state;
    }

    /**
     * Shares the instance monitor with connect and disconnect, so gatt cannot be nulled between
     * the checks and the write call. True only means the write was queued; its outcome arrives in
     * onCharacteristicWrite.
     */
    private synchronized boolean writeCharacteristic(@NonNull CharacteristicType type, @NonNull byte[] data) {
        boolean state = false;

        if(!connected) {
            Log.i(TAG, "Disconnected on write characteristic value");
        } else if (gatt == null) {
            Log.i(TAG, "Released on write characteristic value");
        } else if(! characteristics.containsKey(type)) {
            Log.e(TAG, "Characteristic is null");
        } else if (!characteristics.get(type).setValue(data)) {
            Log.e(TAG, "Characteristic value could not be stored locally");
        } else if (!gatt.writeCharacteristic(characteristics.get(type))) {
            Log.e(TAG, "Write characteristic failed");
        } else {
            state = true;
        }

        return state;
    }

    /**
     * True only means the read was queued; its value arrives in onCharacteristicRead.
     */
    private synchronized boolean readCharacteristic(@NonNull CharacteristicType type) {
        boolean state = false;

        if(!connected) {
            Log.i(TAG, "Disconnected on read characteristic value");
        } else if (gatt == null) {
            Log.i(TAG, "Released on read characteristic value");
        } else if(! characteristics.containsKey(type)) {
            Log.e(TAG, "Characteristic is null");
        } else if (!gatt.readCharacteristic(characteristics.get(type))) {
            Log.e(TAG, "Read characteristic failed");
        } else {
            state = true;
        }

        return state;
    }

    /**
     * Runs on the callback thread. A chunk needs an index byte plus at least one data byte; it is
     * stored without the index so its length can be checked against packetSize.
     */
    private void handleOutput2() {
        byte[] data = characteristics.get(CharacteristicType.Output2).getValue();

        if (data == null || data.length <= 0) {
            Log.e(TAG, "Empty Output2 data");
        } else if(data.length < 2) {
            Log.e(TAG, "Invalid Output2 data length: " + data.length);
        } else {
            int index = data[0] & 0xFF;

            synchronized (packetLock) {
                packets.put(index, Arrays.copyOfRange(data, 1, data.length));
            }
        }
    }

    /**
     * The first byte selects the event and up to two following bytes are parameters, defaulting to
     * 0; a card status event updates cardPresent before the callback hears of it.
     */
    private void handleNotification() {
        byte[] data = characteristics.get(CharacteristicType.Notification).getValue();

        if (data == null || data.length <= 0) {
            Log.w(TAG, "Empty Notification data");
        } else {
            DeviceEvent event = DeviceEvent.fromCode(data[0]);

            byte param1 = data.length >= 2 ? data[1] : 0;
            byte param2 = data.length >= 3 ? data[2] : 0;

            if(event == DeviceEvent.CardStatus) {
                CardStatus status = CardStatus.parse(param1);
                cardPresent = status.isPresent();
            }

            callback.onEvent(event, param1, param2);
        }
    }

    /**
     * Parses the 4 byte reply header read from Process2 at the end of the Prepare path: length
     * (low byte first), indicator 1, chunk size. It carries no status; that comes in chunk 0 of
     * the reply. On success the state becomes WAIT_FOR_RESPONSE, which starts the 2 second reply
     * timer in transmit.
     */
    private void handleProcess2() {
        synchronized (packetLock) {
            byte[] data = characteristics.get(CharacteristicType.Process2).getValue();

            if (data == null) {
                setTransmitFailed("Read null value from the Process2 characteristic");
            } else if (data.length != 4) {
                setTransmitFailed("Read invalid response header size (" + data.length + ") from the Process2 characteristic");
            } else {
                expectedLength = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);

                final int ind = data[2] & 0xFF;
                this.packetSize = data[3] & 0xFF;

                if (expectedLength <= 0 || ind != 1 || packetSize <= 0) {
                    setTransmitFailed("Invalid packet info (size=" + expectedLength + ", ind=" + ind + ", pack=" + packetSize + ")");
                } else {
                    packetCount = expectedLength / packetSize;
                    lastPacketSize = expectedLength % packetSize;

                    if (lastPacketSize == 0) {
                        lastPacketSize = packetSize;
                    } else {
                        packetCount++;
                    }

                    transmitState = TransmitState.WAIT_FOR_RESPONSE;
                }
            }
        }
    }

    /**
     * Called after each successful Prepare or Input write; sends the next chunk of at most 20
     * bytes and, once all bytes are out, reads Process2 to fetch the reply header. Example: 45
     * bytes go out as 20, 20 and 5, then inputOffset equals 45 and the read starts.
     */
    private void writeNextInputPacket() {
        if (transmitState != TransmitState.WRITE_PREPARE && transmitState != TransmitState.WRITE_INPUT) {
            setTransmitFailed("Invalid state " + transmitState + " on write next input packet entry");
            return;
        }

        final int maxPacketSize = 20;

        final int size = pendingData.length / maxPacketSize +
                (pendingData.length % maxPacketSize != 0 ? 1 : 0);

        if (inputOffset < pendingData.length) {
            int packLen = pendingData.length - inputOffset < maxPacketSize ? pendingData.length - inputOffset : maxPacketSize;

            byte[] buf = Arrays.copyOfRange(pendingData, inputOffset, inputOffset + packLen);

            inputOffset += packLen;
            transmitState = TransmitState.WRITE_INPUT;

            if (!writeCharacteristic(CharacteristicType.Input, buf)) {
                setTransmitFailed("Write Input characteristic value failed");
            }
        } else {
            transmitState = TransmitState.READ_PROCESS2;

            if (!readCharacteristic(CharacteristicType.Process2)) {
                setTransmitFailed("Read Process2 characteristic value failed");
            }
        }
    }

    @Override
    public void onConnectionStateChange(@NonNull final BluetoothGatt gatt, final int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onConnectionStateChange: status " + status);
        }

        // Posted to the executor: on connect it starts service discovery, on disconnect it clears
        // connected, which ends any wait loop, and closes the GATT object.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                switch(newState) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        Log.i(TAG, "Connected to GATT server");

                        boolean result = gatt.discoverServices();

                        Log.i(TAG, "Attempting to start service discovery: " + result);

                        if (!result) {
                            Log.e(TAG, "Start service discovery failed");
                        }

                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        Log.i(TAG, "Disconnected from GATT server");
                        connected = false;
                        callback.onDisconnected();
                        gatt.close();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns true when a refresh was started for this address for the first time; the disconnect
     * it issues reaches onConnectionStateChange. A second miss for the same address returns false
     * so the caller reports the error.
     */
    private static boolean refreshGattCache(@NonNull BluetoothGatt gatt) {
        boolean state = false;

        if(! resetAddresses.contains(gatt.getDevice().getAddress())) {
            Log.w(TAG, "Reset GATT cache");

            resetAddresses.add(gatt.getDevice().getAddress());
            BluetoothLowEnergyUtil.refreshDeviceCache(gatt);

            gatt.disconnect();
            state = true;
        }

        return state;
    }

    /**
     * If any CharacteristicType is missing or a notification step fails, setup stops with a log
     * and connected stays false. Only the Notification descriptor is written here; the Output2
     * descriptor follows from onDescriptorWrite, because Android allows one outstanding GATT
     * operation at a time.
     */
    @Override
    public void onServicesDiscovered(@NonNull final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if(status == BluetoothGatt.GATT_SUCCESS) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(TUNNEL_SERVICE_UUID);
                    if(service != null) {
                        for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            for(CharacteristicType type : CharacteristicType.values()) {
                                if(type.toUuid().equals(characteristic.getUuid())) {
                                    characteristics.put(type, characteristic);
                                    break;
                                }
                            }
                        }

                        for(CharacteristicType type : CharacteristicType.values()) {
                            if(! characteristics.containsKey(type)) {
                                Log.e(TAG, "Characteristic " + type + " could not be found.");
                                return;
                            }
                        }

                        // This enables local delivery only; the device also needs its client
                        // configuration descriptor written, which happens below.
                        if (!gatt.setCharacteristicNotification(characteristics.get(CharacteristicType.Notification), true)) {
                            Log.e(TAG, "Failed notification enable for the Notification characteristic");
                            return;
                        }

                        if (!gatt.setCharacteristicNotification(characteristics.get(CharacteristicType.Output2), true)) {
                            Log.e(TAG, "Failed notification enable for the Output2 characteristic");
                            return;
                        }

                        notificationDescriptor = characteristics.get(CharacteristicType.Notification).getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
                        if(notificationDescriptor == null) {
                            Log.e(TAG, "Descriptor for notification is null");
                            return;
                        }

                        output2Descriptor = characteristics.get(CharacteristicType.Output2).getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
                        if(output2Descriptor == null) {
                            Log.e(TAG, "Descriptor for output2 is null");
                            return;
                        }

                        if(!enableNotification(gatt, notificationDescriptor)) {
                            Log.e(TAG, "Failed notification enable for the Notification characteristic");
                            return;
                        }

                        Log.d(TAG, "onServicesDiscovered successful");
                    } else {
                        if(!refreshGattCache(gatt)) {
                            Log.e(TAG, "Tunnel service not found");

                            callback.onError("Tunnel service not found");
                        }
                    }
                }
            });
        }
    }

    /**
     * Queues the descriptor write; completion is reported through onDescriptorWrite.
     */
    private boolean enableNotification(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor) {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Runs directly on the callback thread rather than the executor, so Output2 chunks are stored
     * as they arrive while transmit polls.
     */
    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if(characteristic == characteristics.get(CharacteristicType.Output2)) {
            handleOutput2();
        } else if(characteristic == characteristics.get(CharacteristicType.Notification)) {
            handleNotification();
        } else {
            Log.e(TAG, "unknown characteristic has changed");
        }
    }

    /**
     * Advances the state machines directly from the callback: an Indication completion ends the
     * wait in sendIndicationCodeWithParams, a Transmit completion starts the reply phase, and
     * Prepare or Input completions send the next Input chunk.
     */
    @Override
    public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (characteristic == characteristics.get(CharacteristicType.Indication)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setIndicationReady();
            } else {
                setIndicationFailed("Write Indication characteristic returns error " + status);
            }
        } else if (characteristic == characteristics.get(CharacteristicType.Transmit)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                transmitState = TransmitState.WAIT_FOR_RESPONSE;
            } else {
                setTransmitFailed("Write Transmit characteristic returns error " + status);

                if(status == 14) {
                    callback.onError("An Error occurred. Please repair your device.");
                }
            }
        } else if (characteristic == characteristics.get(CharacteristicType.Prepare)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNextInputPacket();
            } else {
                setTransmitFailed("Write Prepare characteristic returns error " + status);
            }
        } else if (characteristic == characteristics.get(CharacteristicType.Input)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNextInputPacket();
            } else {
                setTransmitFailed("Write Input characteristic returns error " + status);
            }
        }
    }

    /**
     * Only Process2 reads are issued by this class; a successful read parses the reply header.
     */
    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if(characteristic == characteristics.get(CharacteristicType.Process2)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleProcess2();
            } else {
                setTransmitFailed("Read Process2 characteristic returns error " + status);
            }
        }
    }

    /**
     * A failed descriptor write disconnects; otherwise the Notification descriptor's completion
     * queues the Output2 descriptor write, and the Output2 completion marks the link connected.
     */
    @Override
    public void onDescriptorWrite(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "failed to write gatt descriptor");
            gatt.disconnect();
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (descriptor == notificationDescriptor) {
                    if(!enableNotification(gatt, output2Descriptor)) {
                        Log.e(TAG, "Failed output2 enable for the Notification characteristic");
                    }
                } else if (descriptor == output2Descriptor) {
                    connected = true;
                    callback.onConnected();
                } else {
                    Log.e(TAG, "unknown characteristic");
                }
            }
        });
    }

    @Override
    public void onReadRemoteRssi(@NonNull BluetoothGatt gatt, final int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);

        if(status == BluetoothGatt.GATT_SUCCESS) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    callback.onRssiReceived(rssi);
                }
            });
        } else {
            Log.e(TAG, "Read remote RSSI failed with status " + status);
        }
    }

    /**
     * True only means the request was queued; the value arrives through onReadRemoteRssi.
     */
    public synchronized boolean readRemoteRssi() {
        return gatt != null && gatt.readRemoteRssi();
    }

    /**
     * Single path: WRITE_TRANSMIT, WAIT_FOR_RESPONSE, READY. Prepare path: WRITE_PREPARE,
     * WRITE_INPUT repeated per chunk, READ_PROCESS2, WAIT_FOR_RESPONSE, READY. Many steps can
     * switch to FAILED, which ends the wait in transmit.
     */
    enum TransmitState {
        READY,
        WRITE_TRANSMIT,
        WRITE_PREPARE,
        WRITE_INPUT,
        READ_PROCESS2,
        WAIT_FOR_RESPONSE,
        FAILED,
    }

    /**
     * WRITE_INDICATION is set before the write; the write callback moves it to READY or FAILED.
     */
    enum IndicationState {
        READY,
        WRITE_INDICATION,
        FAILED,
    }
}
