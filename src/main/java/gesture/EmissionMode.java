/*
 * Whether a gesture reports once per detection or continuously.
 */
package gesture;

public enum EmissionMode {
    ONE_SHOT,
    CONTINUOUS
}
