package com.sybevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import bolts.Task;

/**
 * Waiting in tests: Robolectric runs them on the main thread with a paused main looper, where
 * Parse callbacks and UI-thread continuations wait until the test idles it. So wait in small
 * steps and idle the main looper between them.
 */
public final class Looping {
    private static final long TIMEOUT_MS = 20_000;

    private Looping() {}

    public static <T> T await(Task<T> task) throws Exception {
        until(task::isCompleted);
        if (task.isFaulted()) throw task.getError();
        if (task.isCancelled()) throw new AssertionError("task cancelled");
        return task.getResult();
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not done after " + TIMEOUT_MS + " ms");
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
