/*
 * Immutable record of four recommendation values, each copied from the Builder when build runs; a
 * value never set stays null, and later builder changes don't reach a context already built.
 */
package it.mediaset.lab.sdk;

/**
 * Where a recommender placed the content the user played.
 */
public class RecommenderContext {

    private final String trackId;
    private final String uxReference;
    private final String normalizedCTitle;
    private final String cId;

    /**
     * Takes the builder's values as they are at this moment, with no checks.
     */
    private RecommenderContext(Builder builder) {
        this.trackId = builder.trackId;
        this.uxReference = builder.uxReference;
        this.normalizedCTitle = builder.normalizedCTitle;
        this.cId = builder.cId;
    }

    public String trackId() {
        return trackId;
    }

    public String uxReference() {
        return uxReference;
    }

    public String normalizedCTitle() {
        return normalizedCTitle;
    }

    public String cId() {
        return cId;
    }

    /**
     * Setters return the builder for chaining, and calling the same setter again overwrites the
     * earlier value.
     */
    public static final class Builder {
        private String trackId;
        private String uxReference;
        private String normalizedCTitle;
        private String cId;

        public Builder trackId(String trackId) {
            this.trackId = trackId;
            return this;
        }

        public Builder uxReference(String uxReference) {
            this.uxReference = uxReference;
            return this;
        }

        public Builder normalizedCTitle(String normalizedCTitle) {
            this.normalizedCTitle = normalizedCTitle;
            return this;
        }

        public Builder cId(String cId) {
            this.cId = cId;
            return this;
        }

        /**
         * Each call returns a new context, so one builder can produce several.
         */
        public RecommenderContext build() {
            return new RecommenderContext(this);
        }
    }
}
