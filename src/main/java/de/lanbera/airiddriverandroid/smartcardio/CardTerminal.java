/*
 * Abstract card reader: subclasses give its name, report whether a card is in it, connect to a
 * card by protocol name, and wait up to a timeout for a card to arrive or leave.
 */
package de.lanbera.airiddriverandroid.smartcardio;

/**
 * A card reader.
 */
public abstract class CardTerminal {

    public abstract String getName();

    public abstract Card connect(String protocol) throws CardException;

    public abstract boolean isCardPresent() throws CardException;

    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
