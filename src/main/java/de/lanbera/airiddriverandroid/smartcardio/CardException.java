package de.lanbera.airiddriverandroid.smartcardio;

/**
 * Thrown when a card or terminal operation fails.
 */
public class CardException extends Exception {

    /**
     * Takes a message only; no cause can be attached through this constructor.
     */
    public CardException(String message) {
        super(message);
    }
}
