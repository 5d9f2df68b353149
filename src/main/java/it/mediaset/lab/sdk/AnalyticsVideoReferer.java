/*
 * Describes where a play came from, using an optional recommender context and an optional earlier
 * play request; either, both or neither may be set. Both the outer class and PlayRequest have
 * private constructors and are made through their builders. AnalyticsVideoEvent.analyticsData
 * reads each part only when it is non-null.
 */
package it.mediaset.lab.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AnalyticsVideoReferer {

    @Nullable
    private final RecommenderContext recommenderContext;

    @Nullable
    private final PlayRequest playRequestReferer;

    /**
     * Copies the builder's two references; a part whose setter was never called stays null.
     */
    private AnalyticsVideoReferer(Builder builder) {
        this.recommenderContext = builder.recommenderContext;
        this.playRequestReferer = builder.playRequestReferer;
    }

    @Nullable
    public RecommenderContext recommenderContext() {
        return recommenderContext;
    }

    @Nullable
    public PlayRequest playRequestReferer() {
        return playRequestReferer;
    }

    public static final class Builder {
        private RecommenderContext recommenderContext;
        private PlayRequest playRequestReferer;

        /**
         * These setters take non-null values, so a caller leaves a part out by not calling its
         * setter. A second call replaces the first value.
         */
        public Builder recommenderContext(@NonNull RecommenderContext recommenderContext) {
            this.recommenderContext = recommenderContext;
            return this;
        }

        public Builder playRequestReferer(@NonNull PlayRequest playRequestReferer) {
            this.playRequestReferer = playRequestReferer;
            return this;
        }

        public AnalyticsVideoReferer build() {
            return new AnalyticsVideoReferer(this);
        }
    }

    /**
     * Identifies an earlier play request; analyticsData sends its two strings as REFERER_ID and
     * REFERER_PLAYREQUEST_ID. Neither string is checked, so either may be null.
     */
    public static class PlayRequest {
        private final String programGuid;
        private final String playRequestUID;

        private PlayRequest(Builder builder) {
            this.programGuid = builder.programGuid;
            this.playRequestUID = builder.playRequestUID;
        }

        public String programGuid() {
            return programGuid;
        }

        public String playRequestUID() {
            return playRequestUID;
        }

        public static final class Builder {
            private String programGuid;
            private String playRequestUID;

            public Builder programGuid(String programGuid) {
                this.programGuid = programGuid;
                return this;
            }

            public Builder playRequestUID(String playRequestUID) {
                this.playRequestUID = playRequestUID;
                return this;
            }

            public PlayRequest build() {
                return new PlayRequest(this);
            }
        }
    }

}
