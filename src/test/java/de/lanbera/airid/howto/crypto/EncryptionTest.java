/*
 * Checks AES-256 key handling between the app and the ReaderStandIn. Turning encryption on causes
 * one key exchange, shown with a progress dialog, and a reconnect reuses the kept key without a
 * second exchange. After the reader forgets its key, the next card commands cause exactly one more
 * exchange. Progress is followed through the reader's exchange counter, the tag of the reader
 * image and the latest dialog Robolectric recorded.
 */
package de.lanbera.airid.howto.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.widget.ImageView;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.protocol.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void aes256ExchangesKeysOnceKeepsThemAndExchangesAgainWhenTheReaderLostThem() {
        Application application = RuntimeEnvironment.getApplication();
        ReaderStandIn reader = ReaderStandIn.install(application, true);
        AirIDConfig.saveSharedPreferencesInternal(application, AirIDConfig.create(ReaderStandIn.NAME));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            ImageView image = controller.get().findViewById(R.id.air_id_image);
            Pump.until("the card", () -> image.getTag().equals(3));

            reader.setEncryption(true);
            Pump.until("the key exchange", () -> reader.getKeyExchanges() == 1);
            // Both parts are needed. The latest dialog must be a ProgressDialog and must no longer
            // be showing, so another kind of hidden dialog cannot satisfy the wait.
            Pump.until("the dialog to hide", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(application.getString(R.string.exchanging_keys_title),
                    shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            // card commands still answer, now encrypted
            reader.removeCard();
            Pump.until("the card out", () -> image.getTag().equals(2));
            reader.insertCard();
            Pump.until("the card in", () -> image.getTag().equals(3));

            // a new connection takes the kept key
            reader.switchOff();
            Pump.until("the link lost", () -> image.getTag().equals(1));
            reader.switchOn();
            Pump.until("the card again", () -> image.getTag().equals(3));
            // The count is read only after the card state is back at 3. Any exchange made during
            // the reconnect would already show here.
            assertEquals(1, reader.getKeyExchanges());

            // the reader lost the key: the driver exchanges a new one and goes on
            reader.forgetKey();
            reader.removeCard();
            Pump.until("the card out", () -> image.getTag().equals(2));
            reader.insertCard();
            Pump.until("the card in", () -> image.getTag().equals(3));
            // A second exchange, and the last assertion shows the progress dialog was hidden again
            // afterwards.
            assertEquals(2, reader.getKeyExchanges());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
