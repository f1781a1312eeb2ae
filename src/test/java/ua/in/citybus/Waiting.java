package ua.in.citybus;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Waits for what the app does on other threads (network replies) and then posts to the main looper.
 */
public final class Waiting {

    private Waiting() {
    }

    /** Runs the step (which idles the main looper in the caller's way) until the condition holds; fails after 10 s. */
    public static void until(String what, Runnable step, BooleanSupplier condition) {
        // The step runs before the first check, and the deadline is tested only after the
        // condition, so the last pass can still succeed.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
