/*
 * Runs the driver against a ReaderStandIn bonded in Robolectric's Bluetooth setup. It covers card
 * access through smartcardio channels, status reports to a terminal listener, scanner modes and
 * chains, settings writes, working time ranges, bonded device removal and pairing. Each test takes
 * the AirIdCardTerminals from TerminalFactory after installing the reader, and After releases
 * them. The recording classes use volatile fields, and the tests poll with assertEventually or
 * Pump.until rather than checking values once.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.SparseArray;

import de.lanbera.airid.howto.crypto.Pump;
import de.lanbera.airiddriverandroid.protocol.Command;
import de.lanbera.airiddriverandroid.protocol.ReaderStandIn;
import de.lanbera.airiddriverandroid.protocol.SmartCardStandIn;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    private ReaderStandIn reader;
    private AirIdCardTerminals terminals;

    @Before
    public void bondReader() {
        Application application = RuntimeEnvironment.getApplication();
        reader = ReaderStandIn.install(application, true);
        terminals = (AirIdCardTerminals) TerminalFactory.getInstanceAirId(application).terminals();
    }

    @After
    public void release() {
        terminals.release();
    }

    private AirIdCardTerminal connectedTerminal(AirIdCardTerminalListener listener) throws Exception {
        AirIdCardTerminal terminal = terminals.findTerminalByName(ReaderStandIn.NAME, AirIdCardTerminalScanner.Mode.Bounded)
                .get(5, TimeUnit.SECONDS);
        // The listener is set before waitForConnected so it hears the reports sent while the
        // connection is set up. listenerHearsTheReaderStatus reads battery, descriptor and bonded
        // devices right after this returns, without waiting.
        if (listener != null) {
            terminal.setTerminalListener(listener);
        }
        assertTrue(terminal.waitForConnected(10_000));
        return terminal;
    }

    @Test
    public void cardAccessThroughTheBasicChannel() throws Exception {
        AirIdCardTerminal terminal = connectedTerminal(null);
        assertTrue(terminal.waitForCardPresent(5_000));
        // T=2 is refused as an argument. T=0, further down, gets past that check and fails with a
        // CardException instead.
        assertThrows(IllegalArgumentException.class, () -> terminal.connect("T=2"));

        Card card = terminal.connect("T=1");
        assertArrayEquals(SmartCardStandIn.ATR, card.getATR().getBytes());
        CardChannel channel = card.getBasicChannel();
        ResponseAPDU selected = channel.transmit(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[]{(byte) 0xC0, 0x00}, 0));
        assertEquals(0x9000, selected.getSW());
        ByteBuffer response = ByteBuffer.allocate(300);
        // Ne = 256 gives 256 data bytes plus two status bytes, so 258 bytes land in the buffer.
        int length = channel.transmit(ByteBuffer.wrap(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, null, 256).getBytes()), response);
        assertEquals(258, length);
        assertEquals(0x30, response.get(0)); // a certificate starts with a DER sequence
        assertThrows(CardException.class, () -> terminal.connect("T=0"));

        // After disconnect(true) the old channel object throws, yet a fresh basic channel on the
        // same Card still transmits. disconnect(false) makes the Card refuse channels entirely.
        card.disconnect(true);
        assertThrows(IllegalStateException.class, () -> channel.transmit(new CommandAPDU(0x00, 0x20, 0x00, 0x81, null, 0)));
        assertEquals(0x63C3, card.getBasicChannel().transmit(new CommandAPDU(0x00, 0x20, 0x00, 0x81, null, 0)).getSW());
        card.disconnect(false);
        assertThrows(IllegalStateException.class, card::getBasicChannel);

        reader.removeCard();
        reader.insertCard();
        assertTrue(terminal.waitForCardPresent(5_000));
        // "*" accepts any protocol. Once the card is removed, the channel throws and a new connect
        // reports that no card is present.
        CardChannel basic = terminal.connect("*").getBasicChannel();
        reader.removeCard();
        assertTrue(terminal.waitForCardAbsent(5_000));
        assertThrows(IllegalStateException.class, () -> basic.transmit(new CommandAPDU(0x00, 0x20, 0x00, 0x81, null, 0)));
        assertThrows(CardNotPresentException.class, () -> terminal.connect("T=1"));
    }

    @Test
    public void aReaderLackingACallStillSyncsWithoutAListener() throws Exception {
        // The reader no longer answers GetWorkingTimeRanges, and the connection must still
        // complete with no listener set.
        reader.withoutCommand(Command.GetWorkingTimeRanges);
        connectedTerminal(null);
    }

    @Test
    public void listenerHearsTheReaderStatus() throws Exception {
        // The cable state is set before connecting so the status sent during the connection
        // carries 1.
        reader.setUsbCable((byte) 1);
        RecordingListener heard = new RecordingListener();
        AirIdCardTerminal terminal = connectedTerminal(heard);
        assertEquals(80, heard.battery);
        assertEquals(DeviceType.AirIDMini, heard.descriptor.getDeviceType());
        assertEquals("2.1.0", heard.descriptor.getFirmware());
        assertEquals(1, heard.usbCable);
        assertEquals(2, heard.bondedCount);
        assertEquals("Laptop", heard.bonded.get(2));
        terminal.waitForCardPresent(5_000);
        // The card OS report comes after the card is seen, so it is polled for.
        assertEventually(() -> heard.cardOS == CardType.CardOS_M4_4);

        assertTrue(terminal.readRemoteRssi());
        // readRemoteRssi returns after making the request, and the level arrives later through the
        // listener.
        assertEventually(() -> heard.signal == 3); // -55 dBm
    }

    @Test
    public void scannersFindTheReaderEachTheirWay() throws Exception {
        List<CardTerminal> listed = terminals.list(CardTerminals.State.ALL);
        assertEquals(1, listed.size());
        assertEquals(ReaderStandIn.NAME, listed.get(0).getName());

        // Each mode must find the same reader, and stopScan must have called onScanStopped by the
        // time it returns.
        for (AirIdCardTerminalScanner.Mode mode : new AirIdCardTerminalScanner.Mode[]{
                AirIdCardTerminalScanner.Mode.Discovery, AirIdCardTerminalScanner.Mode.Scan_KitKat}) {
            RecordingScan scan = new RecordingScan();
            terminals.startScan(scan, mode);
            Pump.until(mode + " to find the reader", () -> scan.found != null);
            terminals.stopScan();
            assertTrue(scan.stopped);
            assertEquals(ReaderStandIn.NAME, scan.found.getName());
        }
        RecordingListener heard = new RecordingListener();
        // The assertion follows with no wait, so setTerminalListener must pass the scanned signal
        // level on at once.
        terminals.findTerminalByName(ReaderStandIn.NAME, AirIdCardTerminalScanner.Mode.Bounded).get().setTerminalListener(heard);
        assertEquals(3, heard.signal); // the RSSI of the scans, -55 dBm

        // An unknown name gives a cancelled future rather than one that fails.
        assertTrue(terminals.findTerminalByName("AirID Nobody", AirIdCardTerminalScanner.Mode.Bounded).isCancelled());
    }

    @Test
    public void aChainRunsItsLastModeFirstAndStopsWhole() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        RecordingScan chain = new RecordingScan();
        // The chain starts with its last mode, Scan_KitKat, registering one LE callback. After
        // three seconds of looper time the LE scan is gone, and the bonded listing has run and
        // reported the stop.
        terminals.startScan(chain, AirIdCardTerminalScanner.Mode.Bounded, AirIdCardTerminalScanner.Mode.Scan_KitKat);
        assertEquals(1, adapter.getLeScanCallbacks().size());
        assertFalse(chain.stopped);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        assertTrue(chain.stopped); // the bonded-device listing ran last and ended the chain

        RecordingScan stopped = new RecordingScan();
        terminals.startScan(stopped, AirIdCardTerminalScanner.Mode.Scan_KitKat, AirIdCardTerminalScanner.Mode.Discovery);
        // Discovery runs first in this chain. stopScan ends it at once and ends the whole chain,
        // so no LE scan appears even three seconds later.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        terminals.stopScan();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());

        RecordingScan ended = new RecordingScan();
        terminals.startScan(ended, AirIdCardTerminalScanner.Mode.Scan_KitKat, AirIdCardTerminalScanner.Mode.Discovery);
        // When discovery ends from outside, the chain moves on: an LE scan runs for the next three
        // seconds, and only then does onScanStopped arrive.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); // ended elsewhere, as pairDevice does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, adapter.getLeScanCallbacks().size());
        assertFalse(ended.stopped);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        assertTrue(ended.stopped);
    }

    @Test
    public void settingsGoToTheReaderAndUnknownIsRefused() throws Exception {
        AirIdSettings settings = connectedTerminal(null).getSettings();
        assertEquals(AirIdSettings.BuzzerSetting.Enabled, settings.getBuzzerSetting());
        List<Object> heard = new ArrayList<>();
        settings.setListener(new DriverRulesTest.RecordingSettingsListener(heard));

        // A successful set writes the reader's setting slot (6 for the buzzer, 1 for signal
        // strength), updates the local value and calls the listener.
        assertTrue(settings.setBuzzerSetting(AirIdSettings.BuzzerSetting.Disabled));
        assertEquals(Byte.valueOf((byte) 0), reader.getSetting(6));
        assertEquals(AirIdSettings.BuzzerSetting.Disabled, settings.getBuzzerSetting());
        assertTrue(settings.setSignalStrength(AirIdSettings.SignalStrength.Low));
        assertEquals(Byte.valueOf((byte) 0), reader.getSetting(1));
        assertEquals(List.of(AirIdSettings.BuzzerSetting.Disabled, AirIdSettings.SignalStrength.Low), heard);

        // Unknown is refused before anything is sent, so the reader's backlight slot keeps 1.
        assertFalse(settings.setBacklightSetting(AirIdSettings.BacklightSetting.Unknown));
        assertEquals(Byte.valueOf((byte) 1), reader.getSetting(4));
    }

    @Test
    public void workingTimeRangesBondedDevicesAndPairing() throws Exception {
        RecordingListener heard = new RecordingListener();
        AirIdCardTerminal terminal = connectedTerminal(heard);
        WorkingTimeRanges ranges = terminal.getWorkingTimeRanges();
        // The ranges arrive during the connection: 450 minutes is 07:30 and 1080 is 18:00.
        assertEquals(450, ranges.getStart(WorkingTimeRanges.DayOfWeek.Monday));
        assertEquals(1080, ranges.getEnd(WorkingTimeRanges.DayOfWeek.Friday));
        WorkingTimeRanges.Editor editor = ranges.edit();
        editor.setStart(WorkingTimeRanges.DayOfWeek.Saturday, 9, 0);
        editor.setEnd(WorkingTimeRanges.DayOfWeek.Saturday, 12, 30);
        assertTrue(editor.commit());
        // Saturday is day index 5, so its bytes sit at 20 to 23: 0x021C = 540 is 09:00 and 0x02EE
        // = 750 is 12:30.
        assertArrayEquals(new byte[]{0x02, 0x1C, 0x02, (byte) 0xEE}, Arrays.copyOfRange(reader.getWorkingTimeRanges(), 20, 24));

        // The name is built at run time, so the match cannot depend on it being the same String
        // object.
        assertTrue(terminal.removeBondedDevice(new StringBuilder("Lap").append("top").toString()));
        assertEquals(List.of("Office PC"), reader.getBondedDevices());
        assertFalse(terminal.removeBondedDevice("Nobody"));

        assertTrue(terminal.isPaired());
        terminal.unpairDevice();
        assertEquals(BluetoothDevice.BOND_NONE, reader.getDevice().getBondState());
        // The reader is set to accept pairing before pairDevice is called, which then leaves the
        // device bonded.
        reader.acceptPairing();
        assertTrue(terminal.pairDevice());
        assertEquals(BluetoothDevice.BOND_BONDED, reader.getDevice().getBondState());
    }

    /**
     * Keeps the last terminal found and whether the scan stopped, both read by the test while the
     * scan runs.
     */
    static class RecordingScan implements AirIdScanListener {
        volatile AirIdCardTerminal found;
        volatile boolean stopped;

        public void onDeviceFound(AirIdCardTerminal terminal) { found = terminal; }
        public void onScanStopped() { stopped = true; }
        public void onScanFailed(int reason) { }
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then checks once more so a timeout fails
     * as a plain assertion.
     */
    static void assertEventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps the latest value of each report; -1 marks a short report not yet heard.
     */
    static class RecordingListener implements AirIdCardTerminalListener {
        volatile DeviceDescriptor descriptor;
        volatile CardType cardOS;
        volatile short battery = -1;
        volatile short usbCable = -1;
        volatile short signal = -1;
        volatile SparseArray<String> bonded;
        volatile int bondedCount;
        volatile AirIdSettings.Encryption encryption;
        volatile int exchanges;

        public void onDeviceDescriptorReceived(DeviceDescriptor d) { descriptor = d; }
        public void onError(String error) { }
        public void onCardOSChanged(CardType c) { cardOS = c; }
        public void onBatteryLevelChanged(short b) { battery = b; }
        public void onBondedDevicesChanged(SparseArray<String> b, int count) { bonded = b; bondedCount = count; }
        public void onSignalStrengthChanged(short s) { signal = s; }
        public void onEncryptionStatusChanged(AirIdSettings.Encryption e) { encryption = e; }
        public void onUsbCableStatusChanged(short u) { usbCable = u; }
        public void onExchangingKeys() { exchanges++; }
        public void onKeysExchanged(boolean success) { }
        public void onCardStatusChanged(CardStatus status) { }
    }
}
