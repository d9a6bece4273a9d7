package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;

/**
 * Commands sent to the device.
 * Each can be packaged as a packet starting with the command code.
 */
public enum Command implements CommandFactory {

    GetDeviceDescriptor((byte) 0x01),
    SCard((byte) 0x02),
    ExchangeKey((byte) 0x03),
    SetMobDeviceName((byte) 0x04),
    GetBatteryLevel((byte) 0x05),
    GetCardInfo((byte) 0x06),
    SetKey((byte) 0x07),
    GetSettings((byte) 0x08),
    GetCertificate((byte) 0x09),
    SetLocalTime((byte) 0x0A),
    GetWorkingTimeRanges((byte) 0x0B),
    SetWorkingTimeRanges((byte) 0x0C),
    DeviceState((byte) 0x0D),
    GetBondedDevices((byte) 0x0E),
    RemoveBondedDeviceByIndex((byte) 0x0F),
    /**
     * Codes above 0x7F are stored as negative bytes, e.g. 0xF0 becomes -16.
     */
    GetRandomBytes((byte) 0xF0),
    /**
     * The code 0xFF has the same byte value as -1.
     */
    EncryptionMarker((byte) 0xFF);

    private final byte code;

    Command(final int code) {
        this.code = (byte) code;
    }

    @NonNull
    @Override
    public PacketBuilder createPacket(@NonNull final byte... params) {
        return new PacketBuilder(this, params);
    }

    public byte getCode() {
        return code;
    }

}
