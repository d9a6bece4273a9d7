/*
 * Carries command APDUs from the card's basic channel to the terminal connection and returns the
 * device's reply. Both transmit forms run the same checks in the same order: channel closed, card
 * disconnected, then terminal released. They send the APDU bytes as a TerminalCommand.APDU packet.
 * A missing reply becomes CardNotPresentException or CardException, depending on whether the
 * connection still sees a card. Closing only sets a flag and leaves the card untouched.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.protocol.PacketBuilder;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;
import de.lanbera.airiddriverandroid.utility.ByteBufferUtils;

import java.nio.ByteBuffer;

class AirIdCardChannel extends CardChannel {
    private final AirIdCard card;
    private boolean closed;

    protected AirIdCardChannel(AirIdCard card) {
        this.card = card;
    }

    @Override
    public Card getCard() {
        return this.card;
    }

    @Override
    public int getChannelNumber() {
        // This is always channel 0, because the card refuses to open logical channels.
        return 0;
    }

    @Override
    public synchronized ResponseAPDU transmit(CommandAPDU apdu) throws CardException {
        if (closed) {
            throw new IllegalStateException("Channel closed");
        }
        if (card.isDisconnected()) {
            throw new IllegalStateException("Card disconnected");
        }

        if (card.getTerminal().getConnection().isReleased()) {
            throw new CardException("Terminal released");
        }

        // The raw APDU bytes form the payload, and the reply data is wrapped as it is in the
        // ResponseAPDU.
        Response response = card.getTerminal().getConnection().transceive(TerminalCommand.APDU, apdu.getBytes());
        if (response == null) {
            // A null reply alone does not tell why sending failed, so card presence is queried to
            // choose which exception to raise.
            if (!card.getTerminal().getConnection().isCardPresent()) {
                throw new CardNotPresentException("No card");
            } else {
                throw new CardException("Transmit APDU failed");
            }
        } else if (response.status != ResponseStatus.Success) {
            throw new CardException("Transmit APDU failed with status " + response.status);
        }

        return new ResponseAPDU(response.data);
    }

    @Override
    public synchronized int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        if (closed) {
            throw new IllegalStateException("Channel closed");
        }
        if (card.isDisconnected()) {
            throw new IllegalStateException("Card disconnected");
        }

        if (card.getTerminal().getConnection().isReleased()) {
            throw new CardException("Terminal released");
        }

        // Passing one buffer as both arguments is refused, because it would be read as the command
        // and then written as the response.
        if (command == response) {
            throw new IllegalArgumentException("Command and response can not be same object");
        }

        PacketBuilder packetBuilder =
                TerminalCommand.APDU.createPacket(ByteBufferUtils.getBytes(command));

        Response responseCmd =
                card.getTerminal().getConnection().transmit(packetBuilder);

        if (responseCmd == null) {
            if (!card.getTerminal().getConnection().isCardPresent()) {
                throw new CardNotPresentException("No card");
            } else {
                throw new CardException("Transmit APDU failed");
            }
        } else if (responseCmd.status != ResponseStatus.Success) {
            throw new CardException("Transmit APDU failed with status " + responseCmd.status);
        }

        // The check runs before anything is written, so a buffer that is too small is left
        // untouched; for example, 2 bytes remaining against a 4-byte reply throws here.
        if (response.remaining() < responseCmd.data.length) {
            throw new IllegalArgumentException("Insufficient space (" + response.remaining()
                    + " bytes) to receive the response APDU (" + responseCmd.data.length + " bytes)");
        }

        // put advances the response buffer's position by the number of bytes written, and that
        // same count is returned.
        response.put(responseCmd.data, 0, responseCmd.data.length);
        return responseCmd.data.length;
    }

    @Override
    public synchronized void close() throws CardException {
        // This only blocks further transmits on this object; AirIdCard drops its own reference
        // separately when it resets or shuts down.
        this.closed = true;
    }
}
