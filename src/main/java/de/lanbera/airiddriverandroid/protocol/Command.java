/*
 * Lists the command codes sent to the device. Each constant builds a PacketBuilder, which writes
 * its code byte first and then the given parameters.
 */
package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;

/**
 * Commands sent to the device.
 * Each can be packaged as a packet starting with the command code.
 */
public enum Command implements CommandFactory {

    GetDeviceDescriptor(0x01),
    SCard(0x02),
    ExchangeKey(0x03),
    SetMobDeviceName(0x04),
    GetBatteryLevel(0x05),
    GetCardInfo(0x06),
    SetKey(0x07),
    GetSettings(0x08),
    GetCertificate(0x09),
    SetLocalTime(0x0A),
    GetWorkingTimeRanges(0x0B),
    SetWorkingTimeRanges(0x0C),
    DeviceState(0x0D),
    GetBondedDevices(0x0E),
    RemoveBondedDeviceByIndex(0x0F),
    GetRandomBytes(0xF0),
    EncryptionMarker(0xFF);

    private final byte code;

    Command(final int code) {
        // Codes above 0x7F, such as 0xF0 and 0xFF, become negative byte values; only the bit
        // pattern goes into the packet.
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
