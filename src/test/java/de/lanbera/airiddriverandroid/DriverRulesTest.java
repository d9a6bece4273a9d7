/*
 * Tests driver rules that need no connected reader: device descriptor parsing, a Lock that keeps
 * waiting through an interrupt, device types from serials, ATR historical bytes, ISO 7816 APDU
 * encoding, working time ranges, and settings updates with their listener calls. The ranges and
 * settings come from a terminal built on a Robolectric device at a fixed address that is never
 * connected. Descriptor blocks are built by small helpers: a leading length byte, then the
 * attributes.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import de.lanbera.airiddriverandroid.smartcardio.ATR;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;
import de.lanbera.airiddriverandroid.utility.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {

    @Test
    public void deviceDescriptorParsesAGoodBlockAndRefusesBadLengths() {
        // Worked example: the Serial attribute takes 2 + 6 + 5 = 13 bytes, and its value reads
        // back as the hex string 7012345678. The MAC bytes 01 02 AB come back reversed as
        // AB:02:01.
        byte[] block = block(attribute("Firmware", "1.2.3".getBytes()),
                attribute("Serial", new byte[]{0x70, 0x12, 0x34, 0x56, 0x78}),
                attribute("MAC", new byte[]{0x01, 0x02, (byte) 0xAB}));
        DeviceDescriptor descriptor = DeviceDescriptor.parse(block);
        assertEquals("1.2.3", descriptor.getFirmware());
        assertEquals("7012345678", descriptor.getSerial());
        assertEquals(DeviceType.AirIDMini, descriptor.getDeviceType());
        assertEquals("AB:02:01", descriptor.getAddress());

        // the block says it is longer than the data
        assertNull(DeviceDescriptor.parse(Arrays.copyOf(block, block.length - 1)));
        // the attributes don't fill the block exactly
        byte[] loose = block.clone();
        // Lowering the declared length by one leaves the last attribute byte outside the block.
        loose[0]--;
        assertNull(DeviceDescriptor.parse(loose));
        // an attribute length of zero at the end, a name length of 0x80, a name that ends the
        // data, a value length of 0x90
        assertNull(DeviceDescriptor.parse(bytes(0x01, 0x00)));
        assertNull(DeviceDescriptor.parse(bytes(0x04, 0x03, 0x80, 'A', 0x00)));
        assertNull(DeviceDescriptor.parse(bytes(0x03, 0x02, 0x01, 'A')));
        // Here the name 'A' fits, but a value length of 0x90 asks for 144 bytes where only one
        // remains.
        assertNull(DeviceDescriptor.parse(bytes(0x05, 0x04, 0x01, 'A', 0x90, 'B')));
    }

    @Test
    public void anInterruptedLockStillWaitsForTheLockAndKeepsTheInterrupt() throws Exception {
        // This Lock starts out taken, because the waiter blocks in lock() until unlock is called
        // below.
        Lock lock = new Lock(true);
        AtomicBoolean interrupted = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            lock.lock();
            interrupted.set(Thread.currentThread().isInterrupted());
        });
        waiter.start();
        // Spinning until WAITING makes sure the interrupt arrives while the thread is blocked
        // inside lock(), not before it gets there.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        waiter.interrupt();
        // After 200 ms the thread must still be alive, showing that the interrupt did not end the
        // wait.
        waiter.join(200);
        assertTrue(waiter.isAlive());
        lock.unlock();
        waiter.join(5_000);
        assertFalse(waiter.isAlive());
        assertTrue(interrupted.get());
    }

    @Test
    public void deviceTypeFollowsTheSerial() {
        // The expected types follow the first digit of these ten-digit serials (0, 7, 8 and 1).
        // The five-digit serial gives Unknown even though it also starts with 1.
        assertEquals(DeviceType.GoID, DeviceType.fromSerial("0012345678"));
        assertEquals(DeviceType.AirIDMini, DeviceType.fromSerial("7123456789"));
        assertEquals(DeviceType.AirIDMicro, DeviceType.fromSerial("8123456789"));
        assertEquals(DeviceType.AirIDClassic, DeviceType.fromSerial("1234567890"));
        assertEquals(DeviceType.Unknown, DeviceType.fromSerial("12345"));
    }

    @Test
    public void atrFindsItsHistoricalBytes() {
        // T0 = 0x02 has no interface-byte flags in its high nibble, and its low nibble 2 counts
        // the historical bytes that follow.
        assertArrayEquals(new byte[]{0x14, 0x50}, new ATR(new byte[]{0x3B, 0x02, 0x14, 0x50}).getHistoricalBytes());
        // TA1 and TD1, then TD1's TB2, two historical bytes and the check byte
        assertArrayEquals(new byte[]{0x31, 0x32},
                new ATR(new byte[]{0x3B, (byte) 0x92, 0x11, 0x20, 0x05, 0x31, 0x32, 0x00}).getHistoricalBytes());
        // A first byte of 0x12 is refused, and 3B 05 promises five historical bytes where only two
        // follow. Both give an empty array rather than an exception.
        assertEquals(0, new ATR(new byte[]{0x12, 0x02, 0x14, 0x50}).getHistoricalBytes().length);
        assertEquals(0, new ATR(new byte[]{0x3B, 0x05, 0x14, 0x50}).getHistoricalBytes().length);
    }

    @Test
    public void apdusAreEncodedAsIso7816Says() {
        assertArrayEquals(bytes(0x00, 0x20, 0x00, 0x81), new CommandAPDU(0x00, 0x20, 0x00, 0x81, null, 0).getBytes());
        // Ne = 256 is written as a single Le byte of 00, the short form for 256.
        assertArrayEquals(bytes(0x00, 0xB0, 0x01, 0x00, 0x00), new CommandAPDU(0x00, 0xB0, 0x01, 0x00, null, 256).getBytes());
        assertArrayEquals(bytes(0x00, 0x22, 0x41, 0xB6, 0x03, 0x84, 0x01, 0x01),
                new CommandAPDU(0x00, 0x22, 0x41, 0xB6, bytes(0x84, 0x01, 0x01), 0).getBytes());
        assertArrayEquals(bytes(0x00, 0x2A, 0x9E, 0x9A, 0x01, 0x33, 0x00),
                new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, bytes(0x33), 256).getBytes());

        // 300 data bytes do not fit a short Lc, so the extended form is used: a 00 marker and the
        // two bytes 01 2C (300), then the data, then a two-byte Le where 01 00 means 256. That
        // makes 4 + 3 + 300 + 2 = 309 bytes.
        byte[] extended = new CommandAPDU(0x00, 0x2A, 0x80, 0x86, new byte[300], 256).getBytes();
        assertEquals(4 + 3 + 300 + 2, extended.length);
        assertArrayEquals(bytes(0x00, 0x01, 0x2C), Arrays.copyOfRange(extended, 4, 7));
        assertArrayEquals(bytes(0x01, 0x00), Arrays.copyOfRange(extended, 307, 309));
        // With no data, Ne = 65536 becomes the extended Le 00 00 00. The value 65537 cannot be
        // encoded and is refused.
        assertArrayEquals(bytes(0x00, 0xB0, 0x00, 0x00, 0x00, 0x00, 0x00),
                new CommandAPDU(0x00, 0xB0, 0x00, 0x00, null, 65536).getBytes());
        assertThrows(IllegalArgumentException.class, () -> new CommandAPDU(0, 0, 0, 0, null, 65537));

        // The last two bytes form the status word 63C2. A single byte cannot hold one, so it is
        // refused.
        ResponseAPDU response = new ResponseAPDU(bytes(0x01, 0x02, 0x63, 0xC2));
        assertArrayEquals(bytes(0x01, 0x02), response.getData());
        assertEquals(0x63C2, response.getSW());
        assertThrows(IllegalArgumentException.class, () -> new ResponseAPDU(bytes(0x90)));
    }

    @Test
    public void workingTimeRangesParseAndTheEditorChecks() {
        WorkingTimeRanges ranges = terminal().getWorkingTimeRanges();
        // Seven days of four bytes each: a big-endian start and end in minutes. 0x01E0 = 480 is
        // 08:00, 0x0438 = 1080 is 18:00, and a day left at FF FF reads back as start 0.
        byte[] week = new byte[28];
        Arrays.fill(week, (byte) 0xFF);
        week[0] = 0x01;
        week[1] = (byte) 0xE0; // Monday from 08:00
        week[2] = 0x04;
        week[3] = 0x38;        // to 18:00
        assertTrue(ranges.parse(week));
        assertEquals(480, ranges.getStart(WorkingTimeRanges.DayOfWeek.Monday));
        assertEquals(1080, ranges.getEnd(WorkingTimeRanges.DayOfWeek.Monday));
        assertEquals(0, ranges.getStart(WorkingTimeRanges.DayOfWeek.Tuesday));

        assertFalse(ranges.parse(new byte[27]));
        byte[] late = week.clone();
        late[4] = 0x05;
        late[5] = (byte) 0xA1; // Tuesday from 1441 minutes
        // 0x05A1 = 1441 is one minute past a full day of 1440. The parse fails, and Monday keeps
        // the value from the earlier parse.
        assertFalse(ranges.parse(late));
        assertEquals(480, ranges.getStart(WorkingTimeRanges.DayOfWeek.Monday));

        WorkingTimeRanges.Editor editor = ranges.edit();
        // Hour 24 and minute 60 are refused when set. Moving Monday's start to 19:00, after its
        // 18:00 end, passes the setter but makes commit throw.
        assertThrows(IllegalArgumentException.class, () -> editor.setStart(WorkingTimeRanges.DayOfWeek.Friday, 24, 0));
        assertThrows(IllegalArgumentException.class, () -> editor.setEnd(WorkingTimeRanges.DayOfWeek.Friday, 10, 60));
        editor.setStart(WorkingTimeRanges.DayOfWeek.Monday, 19, 0);
        assertThrows(IllegalStateException.class, editor::commit);
    }

    @Test
    public void settingsAcceptOnlyKnownChangedValues() {
        AirIdSettings settings = terminal().getSettings();
        final List<Object> heard = new ArrayList<>();
        settings.setListener(new RecordingSettingsListener(heard));

        // accept takes a setting type byte and a value byte. Type 1 with value 2 gives High, type
        // 7 with value 1 gives AES256, and each change calls the matching listener method once.
        assertTrue(settings.accept((byte) 0x01, (byte) 0x02));
        assertEquals(AirIdSettings.SignalStrength.High, settings.getSignalStrength());
        assertTrue(settings.accept((byte) 0x07, (byte) 0x01));
        assertEquals(AirIdSettings.Encryption.AES256, settings.getEncryption());
        assertEquals(Arrays.asList(AirIdSettings.SignalStrength.High, AirIdSettings.Encryption.AES256), heard);

        // the same value again is kept without a call
        assertTrue(settings.accept((byte) 0x01, (byte) 0x02));
        // an unknown type or value is refused
        assertFalse(settings.accept((byte) 0x00, (byte) 0x01));
        assertFalse(settings.accept((byte) 0x09, (byte) 0x01));
        assertFalse(settings.accept((byte) 0x01, (byte) 0x09));
        assertEquals(AirIdSettings.SignalStrength.High, settings.getSignalStrength());
        // Only the two real changes reached the listener. The repeated value and the refused ones
        // added nothing.
        assertEquals(2, heard.size());
        // an Unknown value is never sent
        assertFalse(settings.setBuzzerSetting(AirIdSettings.BuzzerSetting.Unknown));
    }

    /**
     * The terminal is built without connecting, so its settings and working time ranges can be
     * used on their own.
     */
    private static AirIdCardTerminal terminal() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return new AirIdCardTerminal(context, adapter.getRemoteDevice("00:11:22:33:44:55"));
    }

    /**
     * Each length is one byte, and the first one counts the two length bytes plus the name and the
     * value.
     */
    private static byte[] attribute(String name, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2 + name.length() + value.length);
        out.write(name.length());
        out.write(name.getBytes(), 0, name.length());
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /**
     * A placeholder first byte is written, then overwritten with the count of bytes after it once
     * all attributes are in.
     */
    private static byte[] block(byte[]... attributes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (byte[] attribute : attributes) {
            out.write(attribute, 0, attribute.length);
        }
        byte[] block = out.toByteArray();
        block[0] = (byte) (block.length - 1);
        return block;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Appends every settings listener call, in order, to the shared list so tests can compare the
     * exact sequence.
     */
    static class RecordingSettingsListener implements AirIdSettings.Listener {
        private final List<Object> heard;

        RecordingSettingsListener(List<Object> heard) {
            this.heard = heard;
        }

        public void onSignalStrengthChanged(AirIdSettings.SignalStrength s) { heard.add(s); }
        public void onBuzzerSettingChanged(AirIdSettings.BuzzerSetting s) { heard.add(s); }
        public void onBacklightSettingChanged(AirIdSettings.BacklightSetting s) { heard.add(s); }
        public void onAdvertisingModeChanged(AirIdSettings.AdvertisingMode a) { heard.add(a); }
        public void onDisplaySettingChanged(AirIdSettings.DisplaySetting d) { heard.add(d); }
        public void onContrastLevelChanged(AirIdSettings.ContrastLevel c) { heard.add(c); }
        public void onCoverageChanged(AirIdSettings.Coverage c) { heard.add(c); }
        public void onEncryptionChanged(AirIdSettings.Encryption e) { heard.add(e); }
    }
}
