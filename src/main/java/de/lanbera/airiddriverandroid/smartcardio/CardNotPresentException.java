package de.lanbera.airiddriverandroid.smartcardio;

/**
 * Thrown when an operation needs a card and none is in the terminal.
 */
public class CardNotPresentException extends CardException {

    /**
     * A subclass of CardException: catch it first to tell a missing card from other failures.
     */
    public CardNotPresentException(String message) {
        super(message);
    }
}
