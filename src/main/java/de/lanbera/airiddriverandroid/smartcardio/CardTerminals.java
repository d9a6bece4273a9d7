package de.lanbera.airiddriverandroid.smartcardio;

import java.util.List;

/**
 * The set of card readers a {@link TerminalFactory} offers.
 */
public abstract class CardTerminals {

    /**
     * Card state a listing selects terminals by.
     */
    public enum State {
        /**
         * The same constants as javax.smartcardio.CardTerminals.State.
         */
        ALL,
        CARD_PRESENT,
        CARD_ABSENT,
        CARD_INSERTION,
        CARD_REMOVAL
    }

    public abstract List<CardTerminal> list(State state) throws CardException;

    public abstract boolean waitForChange(long timeout) throws CardException;
}
