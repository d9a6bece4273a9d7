/*
 * Robolectric tests of how MainActivity picks its AirID reader through the central app. When
 * CentralStandIn is installed with true, the reader is taken without a request; with false, a
 * GET_DEFAULT request is started; with no central app, the store page is offered. Listener
 * registration and parceling of AirIDConfig are checked as well. tapGet starts the main screen
 * with nothing stored and taps Get AirID, and assertChosen waits for the reader name in the title,
 * then checks the state text and the saved config.
 */
package de.lanbera.airid.howto.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import de.lanbera.airid.central.CentralStandIn;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.protocol.ReaderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoiceTest {

    /**
     * The action that the app's request to the central app must carry.
     */
    private static final String GET_DEFAULT = "de.lanbera.airid.central.GET_DEFAULT";

    private Application application;

    @Before
    public void bondReader() {
        application = RuntimeEnvironment.getApplication();
        // Only the reader is installed here; each test sets up the central app its own way, or
        // leaves it out.
        ReaderStandIn.install(application, true);
    }

    /** Starts the main screen with no stored choice and taps "Get AirID". */
    private ActivityController<MainActivity> tapGet() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.forget_air_id_button_frame).performClick();
        // One step lets the tap's work begin before a test looks at the result.
        Pump.step();
        return main;
    }

    private void assertChosen(MainActivity activity) {
        TextView state = activity.findViewById(R.id.state_view);
        // Once the title shows the reader, the state text and the saved device must already match
        // it.
        Pump.until("the reader", () -> ReaderStandIn.NAME.equals(activity.getTitle().toString()));
        assertEquals(ReaderStandIn.NAME, state.getText().toString());
        assertEquals(ReaderStandIn.NAME, AirIDConfig.loadSharedPreferencesInternal(application).getDevice());
    }

    @Test
    public void getTakesTheCentralAppsPreference() {
        CentralStandIn.install(application, ReaderStandIn.NAME, true);
        try (ActivityController<MainActivity> main = tapGet()) {
            // No request for a result was started: with this install the app takes the default
            // reader without asking.
            assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
            assertChosen(main.get());
        }
    }

    @Test
    public void getAsksTheCentralAppByIntentAndACancelEndsTheRequest() {
        CentralStandIn.install(application, ReaderStandIn.NAME, false);
        try (ActivityController<MainActivity> main = tapGet()) {
            ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
            assertEquals(GET_DEFAULT, request.intent.getAction());
            // A cancelled request only toasts select_default_in_central and starts nothing more.
            shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertEquals(application.getString(R.string.select_default_in_central), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

            // After a second tap and CentralStandIn.answer, a reader is chosen.
            main.get().findViewById(R.id.forget_air_id_button_frame).performClick();
            CentralStandIn.answer(main.get());
            assertChosen(main.get());
        }
    }

    @Test
    public void aCentralAppWithoutDefaultSaysSo() {
        // A null default gives the central app no reader to hand over.
        CentralStandIn.install(application, null, false);
        try (ActivityController<MainActivity> main = tapGet()) {
            CentralStandIn.answer(main.get());
            assertEquals(application.getString(R.string.select_default_in_central), ShadowToast.getTextOfLatestToast());
            // Nothing is stored and the image stays at tag 0, the no-reader state.
            assertNull(AirIDConfig.loadSharedPreferencesInternal(application));
            assertEquals(0, main.get().findViewById(R.id.air_id_image).getTag());
        }
    }

    @Test
    public void withoutCentralAppTheStorePageIsOffered() {
        // Without a central app, the tap toasts install_central and offers the store in a dialog.
        try (ActivityController<MainActivity> main = tapGet()) {
            assertEquals(application.getString(R.string.install_central), ShadowToast.getTextOfLatestToast());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Pump.step();
            Intent store = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The market URI opens the store page of the central app's package.
            assertEquals("market://details?id=de.lanbera.airid.central", store.getDataString());
        }
    }

    @Test
    public void listenersHearTheCentralAppsChoiceAndAChoicePassesIntact() {
        CentralStandIn.install(application, null, true);
        List<String> heard = new ArrayList<>();
        // Records each device name heard, or null for a null config.
        AirIDConfig.Listener listener = config -> heard.add(config == null ? null : config.getDevice());
        // register returns true only the first time; registering the same listener again returns
        // false.
        assertTrue(AirIDConfig.register(application, listener));
        assertFalse(AirIDConfig.register(application, listener));
        CentralStandIn.setDefault(application, "AirID Other");
        Pump.step();
        // After unregister, the change to ReaderStandIn.NAME goes unheard, so the list holds only
        // the first choice.
        assertTrue(AirIDConfig.unregister(application, listener));
        CentralStandIn.setDefault(application, ReaderStandIn.NAME);
        Pump.step();
        assertEquals(List.of("AirID Other"), heard);
        // Registering again after unregistering is accepted, and the next change is heard.
        assertTrue(AirIDConfig.register(application, listener));
        CentralStandIn.setDefault(application, "AirID Other");
        Pump.step();
        assertEquals(List.of("AirID Other", "AirID Other"), heard);

        // Writes an Intent with the config into a Parcel and reads it back, as when it crosses
        // processes.
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("airid", AirIDConfig.create(ReaderStandIn.NAME)).writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        Intent passed = Intent.CREATOR.createFromParcel(parcel);
        // The extras class loader has to be set so that getParcelableExtra can find AirIDConfig.
        passed.setExtrasClassLoader(AirIDConfig.class.getClassLoader());
        assertEquals(ReaderStandIn.NAME, ((AirIDConfig) passed.getParcelableExtra("airid")).getDevice());
        // recycle hands the parcel back to the pool Parcel.obtain takes from.
        parcel.recycle();
    }
}
