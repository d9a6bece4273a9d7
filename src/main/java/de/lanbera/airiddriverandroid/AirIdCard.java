/*
 * Represents a smart card reached through an AirID terminal connection and implements the
 * smartcardio Card contract on top of it. Construction sends a Reset command and keeps the
 * returned ATR. A later disconnect with reset repeats that, while a disconnect without reset sends
 * Shutdown, hands the card back to the terminal and sets the disconnected flag. A single basic
 * channel is created on first request and dropped whenever the ATR is refreshed or the card is
 * shut down. Logical channels, exclusive access and control commands are refused.
 */
package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;
import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.PacketBuilder;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.ATR;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

class AirIdCard extends Card {
    private final static String TAG = AirIdCard.class.getSimpleName();

    private CardChannel channel;
    private final AirIdCardTerminal terminal;
    private final String protocol;
    private ATR atr;

    /**
     * Set by disconnect(false) or markDisconnected and never cleared again; every operation except
     * disconnect checks it first through checkConnected.
     */
    private boolean disconnected;

    protected AirIdCard(@NonNull AirIdCardTerminal terminal, @NonNull String protocol) throws CardException {
        this.terminal = terminal;
        this.protocol = protocol;

        // fetchAtr reports failure by returning null rather than throwing, so the constructor
        // turns that into a CardException and no card object is created without an ATR.
        this.atr = fetchAtr();
        if (this.atr == null) {
            throw new CardException("Get ATR failed");
        }
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public @NonNull
    AirIdCardTerminal getTerminal() {
        return terminal;
    }

    @Override
    public ATR getATR() {
        return atr;
    }

    @Override
    public @NonNull
    String getProtocol() {
        return protocol;
    }

    @Override
    public synchronized @NonNull
    CardChannel getBasicChannel() throws IllegalStateException {
        checkConnected();
        // Created on the first request and then reused; fetchAtr and shutdown clear this field, so
        // the next call after a reset or shutdown builds a fresh channel.
        if (channel == null) {
            channel = new AirIdCardChannel(this);
        }
        return channel;
    }

    private void checkConnected() throws IllegalStateException {
        if (disconnected) {
            throw new IllegalStateException("Card disconnected");
        }
    }

    @Override
    public synchronized CardChannel openLogicalChannel()
            throws CardException, IllegalStateException, UnsupportedOperationException {
        checkConnected();

        // A released terminal is reported as a CardException before the unsupported-operation
        // error is raised.
        if (terminal.getConnection().isReleased()) {
            throw new CardException("Terminal released");
        }

        throw new UnsupportedOperationException("Logical channel not supported");
    }


    @Override
    public synchronized void beginExclusive() throws CardException {
        checkConnected();

        throw new UnsupportedOperationException("Exclusive access not supported");
    }

    @Override
    public synchronized void endExclusive() throws CardException {
        checkConnected();

        throw new UnsupportedOperationException("Exclusive access not supported");
    }

    @Override
    public synchronized byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkConnected();

        if (terminal.getConnection().isReleased()) {
            throw new CardException("Terminal released");
        }

        throw new UnsupportedOperationException("Transmit control command not supported");
    }

    @Override
    public synchronized void disconnect(boolean reset) throws CardException {
        if (disconnected) {
            return;
        }

        // With reset the card stays connected and only its ATR is replaced; if the reset fails,
        // atr becomes null instead of keeping the old value.
        if (reset) {
            this.atr = fetchAtr();
        } else {
            // The Shutdown result is only logged inside shutdown(), so the card is closed at the
            // terminal and marked disconnected whether or not the device acknowledged it.
            shutdown();
            terminal.closeCard(AirIdCard.this, false);
            disconnected = true;
        }
    }

    /**
     * Sets the flag without sending anything to the device, unlike disconnect(false).
     */
    synchronized void markDisconnected() {
        disconnected = true;
    }

    private ATR fetchAtr() throws CardException {
        // Reset is sent with an empty payload; a null response, a status other than Success, or
        // empty data each count as failure and return null.
        Response response = terminal.getConnection().transceive(TerminalCommand.Reset, new byte[0]);
        if (response == null) {
            Log.e(TAG, "Get ATR failed");
            return null;
        } else if (response.status != ResponseStatus.Success) {
            Log.e(TAG, "Get ATR failed with status " + response.status);
            return null;
        } else if (response.data == null || response.data.length == 0) {
            Log.e(TAG, "Empty ATR");
            return null;
        }

        // The old channel is closed only after a valid ATR has arrived, so a failed reset leaves
        // the existing channel in place.
        if (channel != null) {
            channel.close();
            channel = null;
        }

        return new ATR(response.data);
    }

    private boolean shutdown() throws CardException {
        PacketBuilder packetBuilder = TerminalCommand.Shutdown.createPacket(new byte[0]);
        Response response = terminal.getConnection().transmit(packetBuilder);
        if (response == null) {
            Log.e(TAG, "Shutdown card failed");
            return false;
        } else if (response.status != ResponseStatus.Success) {
            Log.e(TAG, "Shutdown card failed with status " + response.status);
            return false;
        }

        if (channel != null) {
            channel.close();
            channel = null;
        }

        return true;
    }
}
