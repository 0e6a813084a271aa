/*
 * Outcome codes that MiniKlapaTask reports; NO_ERROR is its starting value and means nothing
 * failed.
 */
package si.obdanix.miniklapasms;

public enum Error {
    NO_ERROR, UNEXPECTED_ERROR, EXCEPTION_ERROR, TIMEOUT_ERROR, INIT_TIMEOUT_ERROR
}
