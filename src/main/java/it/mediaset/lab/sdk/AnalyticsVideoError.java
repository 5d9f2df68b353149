/*
 * Immutable pair of error code and message, filled through the nested Builder and read back
 * through accessors; either value is null when its builder setter was never called.
 */
package it.mediaset.lab.sdk;

/**
 * The error a video event reports.
 */
public class AnalyticsVideoError {

    private final String errorCode;
    private final String errorMessage;

    private AnalyticsVideoError(Builder builder) {
        this.errorCode = builder.errorCode;
        this.errorMessage = builder.errorMessage;
    }

    public String errorCode() {
        return errorCode;
    }

    public String errorMessage() {
        return errorMessage;
    }

    public static final class Builder {
        private String errorCode;
        private String errorMessage;

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several errors.
         */
        public AnalyticsVideoError build() {
            return new AnalyticsVideoError(this);
        }
    }
}
