package com.parse;

/**
 * Test-only door to Parse's package-private reset. Robolectric keeps one class loader for the
 * tests, so without it a second Parse.initialize keeps the first test's Context, user and
 * installation.
 */
public final class ParseTestReset {
    private ParseTestReset() {}

    public static void destroy() {
        Parse.destroy();
    }
}
