package de.lanbera.airiddriverandroid.smartcardio;

import android.content.Context;

import de.lanbera.airiddriverandroid.AirIdProvider;
import de.lanbera.airiddriverandroid.AirIdTerminalFactorySpi;

/**
 * Entry point to the card readers: gives the {@link CardTerminals} of its provider.
 */
public final class TerminalFactory {

    private final TerminalFactorySpi spi;

    private TerminalFactory(TerminalFactorySpi spi) {
        this.spi = spi;
    }

    /**
     * A factory over the AirID readers the given context can reach.
     */
    public static TerminalFactory getInstanceAirId(Context context) {
        return new TerminalFactory(new AirIdTerminalFactorySpi(new AirIdProvider(context)));
    }

    public CardTerminals terminals() {
        return spi.getCardTerminals();
    }
}
