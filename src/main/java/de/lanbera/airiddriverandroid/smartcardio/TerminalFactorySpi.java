package de.lanbera.airiddriverandroid.smartcardio;

/**
 * Service provider side of a {@link TerminalFactory}.
 */
public abstract class TerminalFactorySpi {

    /**
     * Protected, so only subclasses and this package, which includes TerminalFactory, can call it.
     */
    protected abstract CardTerminals getCardTerminals();
}
