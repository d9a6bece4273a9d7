/*
 * Abstract smart card that CardTerminal.connect hands out: subclasses give its ATR and protocol,
 * its basic and logical channels, exclusive access, control commands and disconnection. Opening a
 * channel, exclusive access, control commands and disconnecting can throw CardException.
 */
package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A smart card connected through a {@link CardTerminal}.
 */
public abstract class Card {

    public abstract ATR getATR();

    public abstract String getProtocol();

    public abstract CardChannel getBasicChannel();

    public abstract CardChannel openLogicalChannel() throws CardException;

    public abstract void beginExclusive() throws CardException;

    public abstract void endExclusive() throws CardException;

    public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;

    public abstract void disconnect(boolean reset) throws CardException;
}
