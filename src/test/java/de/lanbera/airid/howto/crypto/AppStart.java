package de.lanbera.airid.howto.crypto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app's start (see README): launches MainActivity under Robolectric, its host, lets it run
 * and prints what the screen shows. Not one of the tests; `mvn test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(200);
            }
            print(activity);
        }
    }

    private static void print(Activity activity) {
        StringBuilder screen = new StringBuilder("\n===== ").append(activity.getClass().getSimpleName()).append(" =====\n");
        screen.append("Title: ").append(activity.getTitle()).append('\n');
        describe(activity.getWindow().getDecorView(), screen);
        screen.append("Reader state (image tag): ").append(activity.findViewById(R.id.air_id_image).getTag()).append('\n');
        if (ShadowToast.getLatestToast() != null) {
            screen.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            screen.append("Started: ").append(started).append('\n');
        }
        System.out.println(screen);
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        } else if (view instanceof Button) {
            screen.append("[ ").append(((Button) view).getText()).append(" ]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
    }
}
