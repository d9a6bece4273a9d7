package de.lanbera.airid.howto.crypto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the paused main looper while the app's and the stand-ins' own threads work.
 */
public final class Pump {

    private Pump() {
    }

    /** Pumps until the condition holds; fails after the timeout. */
    public static void until(String what, BooleanSupplier condition) {
        // The 30-second limit is real wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step();
        }
    }

    public static void step() {
        // Each step advances looper time by 100 ms, then sleeps 20 ms of real time so the other
        // threads can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that a caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
