package it.mediaset.lab.sdk;

/**
 * A backend call that answered with an error: its error code, message and HTTP status.
 */
public class BackendException extends Exception {
    private final String errorCode;
    private final int httpCode;

    public BackendException(String errorCode, String message, int httpCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpCode = httpCode;
    }
}
