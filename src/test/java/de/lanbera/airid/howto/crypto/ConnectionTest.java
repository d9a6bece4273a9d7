/*
 * Drives MainActivity under Robolectric through a whole reader cycle: a reader name is saved in
 * the configuration, and the ReaderStandIn is switched off, switched on, given a card, has it
 * removed and is switched off again. After each change Pump runs the main looper until the tag on
 * the reader image reaches the value the test expects (1 off, 2 linked, 3 with a card). It then
 * checks the title, the certificate button and the certificate list for that state.
 */
package de.lanbera.airid.howto.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.protocol.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void storedChoiceConnectsAndFollowsTheReader() {
        Application application = RuntimeEnvironment.getApplication();
        ReaderStandIn reader = ReaderStandIn.install(application, false);
        reader.switchOff();
        // The choice is stored before setup so that the activity already finds the reader name
        // when setup runs its creation callbacks.
        AirIDConfig.saveSharedPreferencesInternal(application, AirIDConfig.create(ReaderStandIn.NAME));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ImageView image = activity.findViewById(R.id.air_id_image);
            View certificates = activity.findViewById(R.id.certificateButton);
            // Ten steps give the app about a second of looper time (10 × 100 ms) with the reader
            // off. The tag is therefore checked after the app has had a chance to act, not before.
            for (int i = 0; i < 10; i++) {
                Pump.step();
            }
            assertEquals(1, image.getTag());

            reader.switchOn();
            Pump.until("the link", () -> image.getTag().equals(2));
            assertEquals(ReaderStandIn.NAME, activity.getTitle().toString());
            assertEquals(View.INVISIBLE, certificates.getVisibility());

            reader.insertCard();
            Pump.until("the card", () -> image.getTag().equals(3));
            Pump.until("the gates to open", () -> certificates.getVisibility() == View.VISIBLE);
            assertTrue(certificates.isEnabled());

            reader.removeCard();
            Pump.until("the card to be out", () -> image.getTag().equals(2));
            ListView list = activity.findViewById(R.id.certificateList);
            assertTrue(list.getAdapter() == null || list.getAdapter().isEmpty());

            reader.switchOff();
            Pump.until("the link to be lost", () -> image.getTag().equals(1));
        }
    }
}
