/*
 * Lists the three results a test can have: passed, failed or skipped.
 */
package app.flow;

public enum TestOutcome {
    PASSED,
    FAILED,
    SKIPPED
}
