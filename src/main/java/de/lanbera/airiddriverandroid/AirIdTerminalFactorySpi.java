/*
 * Supplies the smartcardio factory with one AirIdCardTerminals instance, built from the provider's
 * Android Context when the factory is constructed. The same instance is returned on every request.
 * It is released by an explicit releaseTerminals call or, failing that, when the object is
 * finalized.
 */
package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;
import android.util.Log;

import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactorySpi;

public class AirIdTerminalFactorySpi extends TerminalFactorySpi {
    private @NonNull final AirIdProvider provider;
    private @NonNull final AirIdCardTerminals terminals;

    public AirIdTerminalFactorySpi(@NonNull AirIdProvider provider) {
        this.provider = provider;
        terminals = new AirIdCardTerminals(this.provider.getContext());
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            releaseTerminals();
        } finally {
            try {
                // Errors from the superclass finalizer are logged and swallowed, so they cannot
                // escape the finalizer after the release above.
                super.finalize();
            } catch (Throwable ex) {
                Log.e("AirIdTerminalFactorySpi", "exception in super.finalize");
            }
        }
    }

    public void releaseTerminals() {
        terminals.release();
    }


    @Override
    protected @NonNull
    CardTerminals getCardTerminals() {
        return terminals;
    }
}
