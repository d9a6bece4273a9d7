package de.lanbera.airiddriverandroid.smartcardio;

import java.nio.ByteBuffer;

/**
 * A logical channel to a smart card, used to exchange APDUs with it.
 */
public abstract class CardChannel {

    public abstract Card getCard();

    public abstract int getChannelNumber();

    public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;

    /**
     * The ByteBuffer form carries raw APDU bytes instead of the wrapper classes.
     */
    public abstract int transmit(ByteBuffer command, ByteBuffer response) throws CardException;

    public abstract void close() throws CardException;
}
