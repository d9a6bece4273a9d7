package de.lanbera.airiddriverandroid.smartcardio;

import android.content.Context;

import de.lanbera.airiddriverandroid.AirIdProvider;
import de.lanbera.airiddriverandroid.AirIdTerminalFactorySpi;

/**
 * Entry point to the card readers: gives the {@link CardTerminals} of its provider.
 */
public final class TerminalFactory {

    /**
     * The factory last made, kept while its context is asked for: its provider releases the
     * terminals when it is collected, and callers keep only the terminals.
     */
    private static TerminalFactory airId;

    private final Context context;
    private final TerminalFactorySpi spi;

    private TerminalFactory(Context context, TerminalFactorySpi spi) {
        this.context = context;
        this.spi = spi;
    }

    /**
     * The factory over the AirID readers the given context can reach.
     */
    public static synchronized TerminalFactory getInstanceAirId(Context context) {
        // Contexts are compared by identity: any other context instance gets a new factory and
        // provider, and the old factory is dropped.
        if (airId == null || airId.context != context) {
            airId = new TerminalFactory(context, new AirIdTerminalFactorySpi(new AirIdProvider(context)));
        }
        return airId;
    }

    public CardTerminals terminals() {
        return spi.getCardTerminals();
    }
}
