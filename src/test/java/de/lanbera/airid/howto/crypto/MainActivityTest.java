/*
 * Checks MainActivity's first screen with no reader configured: the version text, the texts for
 * having no reader, tag 0 on the reader image and a hidden certificate button. While the Bluetooth
 * adapter is off, the activity must ask to enable it through the REQUEST_ENABLE action. Once the
 * shadow adapter reports it enabled, the activity must start nothing.
 */
package de.lanbera.airid.howto.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenShowsVersionNoReaderAndAsksForBluetooth() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertEquals("1.0.9", text(activity, R.id.version_name));
            assertEquals(activity.getString(R.string.no_airid), text(activity, R.id.state_view));
            assertEquals(activity.getString(R.string.get_airid), text(activity, R.id.forget_air_id_button_text));
            assertEquals(0, activity.findViewById(R.id.air_id_image).getTag());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.certificateButton).getVisibility());
            assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE",
                    shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void mainScreenAsksNothingWhenBluetoothIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled before setup, because the first test shows the enable request is
        // made while setup runs.
        shadowOf(adapter).setEnabled(true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }

    /**
     * Reads the text of the view with the given id. The cast fails if that view is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
