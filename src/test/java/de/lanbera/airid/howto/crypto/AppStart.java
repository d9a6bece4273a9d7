/*
 * Drives MainActivity through one scripted session and prints the screen after each stage: start,
 * taking the central app's default reader, then reading the certificates from the card. Each stage
 * waits with run, which calls Pump.step until a condition holds or a time budget runs out, and
 * never fails on a timeout. print turns the visible view tree into text, adding the image tag, the
 * latest toast and the next started intent.
 */
package de.lanbera.airid.howto.crypto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.lanbera.airid.central.CentralStandIn;
import de.lanbera.airiddriverandroid.protocol.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The app's start (see README): launches MainActivity under Robolectric, its host, lets it run
 * and prints what the screen shows. Not one of the tests; `mvn test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    /**
     * Nothing is asserted here: the method only waits and prints, so a slow or failed stage still
     * shows what the screen held.
     */
    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        // Both installs happen before buildActivity(...).setup() runs the activity's lifecycle, so
        // MainActivity finds the reader and the central app from its first callbacks.
        ReaderStandIn.install(application, true);
        CentralStandIn.install(application, ReaderStandIn.NAME, true);
        // try-with-resources closes the controller, and with it the activity, after the last
        // print.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // A condition that is never true makes run step for the whole 2 seconds, letting
            // start-up work settle before the first print.
            run(() -> false, 2_000);
            print(activity, "started");

            // the user taps "Get AirID": the app takes the central app's default reader
            activity.findViewById(R.id.forget_air_id_button_frame).performClick();
            View certificates = activity.findViewById(R.id.certificateButton);
            // The certificates button becoming visible marks the reader as ready; the wait allows
            // up to 20 seconds.
            run(() -> certificates.getVisibility() == View.VISIBLE, 20_000);
            print(activity, "after tapping " + activity.getString(R.string.get_airid));

            // then "Certificates", read from the card
            certificates.performClick();
            // The certificates button opens a choice dialog, and its negative button reads from
            // the card rather than from the cache.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ListView list = activity.findViewById(R.id.certificateList);
            // The list is done once an adapter exists and every item has a child view; checking
            // the adapter first keeps the second clause from dereferencing null.
            run(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount(), 20_000);
            print(activity, "after reading the certificates from the card");
        }
    }

    /**
     * Checks done before each Pump.step and stops at the first true result or once the clock
     * passes start plus millis, so a budget of 20_000 allows about 20 seconds of stepping.
     */
    private static void run(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Pump.step();
        }
    }

    private static void print(Activity activity, String when) {
        StringBuilder screen = new StringBuilder("\n===== ").append(activity.getClass().getSimpleName())
                .append(", ").append(when).append(" =====\n");
        screen.append("Title: ").append(activity.getTitle()).append('\n');
        // Starts at the decor view so the window's whole view tree is described, not only the
        // content layout.
        describe(activity.getWindow().getDecorView(), screen);
        // The image tag holds the reader state; the other tests expect 0 there when no reader is
        // chosen.
        screen.append("Reader state (image tag): ").append(activity.findViewById(R.id.air_id_image).getTag()).append('\n');
        if (ShadowToast.getLatestToast() != null) {
            screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // peekNextStartedActivity leaves the intent queued, so later prints show it again until
        // something takes it.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            screen.append("Started: ").append(started).append('\n');
        }
        System.out.println(screen);
    }

    private static void describe(View view, StringBuilder screen) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        } else if (view instanceof ImageButton) {
            // Image buttons have no text, so the content description names them, and "(off)" marks
            // one without a click listener.
            screen.append("[ ").append(view.getContentDescription()).append(view.hasOnClickListeners() ? "" : " (off)").append(" ]\n");
        } else if (view instanceof Button) {
            // Button extends TextView, so its branch has to come before the TextView one, or
            // buttons would print without brackets.
            screen.append("[ ").append(((Button) view).getText()).append(" ]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // TextViews with empty text are left out so blank labels add no lines.
            screen.append(((TextView) view).getText()).append('\n');
        }
    }
}
