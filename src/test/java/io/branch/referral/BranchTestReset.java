package io.branch.referral;

/**
 * Test-only door to Branch's package-private shut-down. Robolectric keeps one class loader for the
 * tests, so without it every later test's app shares the first test's Branch, with its Context and
 * session, where a new process starts Branch afresh.
 */
public final class BranchTestReset {
    private BranchTestReset() {}

    public static void destroy() {
        Branch.shutDown();
    }
}
