/*
 * Immutable video description filled through the nested Builder. Each Builder setter stores one
 * value and returns the builder for chaining, and build hands the builder to the private
 * constructor, which reads every field once. Values never set stay null, including the three
 * Integer fields, so readers must check for null rather than expect zero. The same builder can be
 * used again, and each build sees the values it holds at that moment.
 */
package it.mediaset.lab.sdk;

/**
 * The content a video event is about; every field may be left null.
 */
public class AnalyticsVideoContentData {

    /**
     * Fields are final and set only in the constructor, and there are no setters, so an instance
     * does not change after build.
     */
    private final String type;
    private final String guid;
    private final String title;
    private final String url;
    /**
     * The URL fields url, mediaPublicUrl, pageUrl and thumbnailUrl are held apart; none is checked
     * or derived from another.
     */
    private final String mediaPublicUrl;
    private final String pageUrl;
    /**
     * Integer rather than int, so an unset playhead stays null; unboxing that null into an int
     * throws NullPointerException.
     */
    private final Integer playhead;
    /**
     * durationFromPlayer and duration are stored separately, and nothing here compares or
     * reconciles them.
     */
    private final Integer durationFromPlayer;
    private final Integer duration;
    private final String parentalRating;
    private final String trafficLight;
    private final String area;
    private final String genre;
    private final String category;
    private final String callSign;
    private final String episodeId;
    /**
     * Episode and season numbers are strings, so no numeric check or conversion happens here and
     * text such as leading zeros passes unchanged.
     */
    private final String episodeNumber;
    private final String seasonNumber;
    private final String seriesId;
    /**
     * Brand and sub-brand ids and titles are separate strings, and nothing ties a title to its id.
     */
    private final String brandId;
    private final String brandTitle;
    private final String subBrandId;
    private final String subBrandTitle;
    private final String thumbnailUrl;
    private final String channelName;
    /**
     * The date is kept as text with no parsing or format check.
     */
    private final String availableDate;
    /**
     * The Comscore channel values are plain text and are passed through as given.
     */
    private final String comscoreChannelId;
    private final String comscoreChannelName;
    private final String comscoreVodChannelId;
    private final String security;
    private final String mimeType;
    /**
     * Program start and end are strings, with no parsing and no check that the start comes before
     * the end.
     */
    private final String videoLiveProgramStartTime;
    private final String videoLiveProgramEndTime;

    /**
     * Reads each builder field as it is at this moment, so later setter calls on the same builder
     * do not change this instance.
     */
    private AnalyticsVideoContentData(Builder builder) {
        this.type = builder.type;
        this.guid = builder.guid;
        this.title = builder.title;
        this.url = builder.url;
        this.mediaPublicUrl = builder.mediaPublicUrl;
        this.pageUrl = builder.pageUrl;
        this.playhead = builder.playhead;
        this.durationFromPlayer = builder.durationFromPlayer;
        this.duration = builder.duration;
        this.parentalRating = builder.parentalRating;
        this.trafficLight = builder.trafficLight;
        this.area = builder.area;
        this.genre = builder.genre;
        this.category = builder.category;
        this.callSign = builder.callSign;
        this.episodeId = builder.episodeId;
        this.episodeNumber = builder.episodeNumber;
        this.seasonNumber = builder.seasonNumber;
        this.seriesId = builder.seriesId;
        this.brandId = builder.brandId;
        this.brandTitle = builder.brandTitle;
        this.subBrandId = builder.subBrandId;
        this.subBrandTitle = builder.subBrandTitle;
        this.thumbnailUrl = builder.thumbnailUrl;
        this.channelName = builder.channelName;
        this.availableDate = builder.availableDate;
        this.comscoreChannelId = builder.comscoreChannelId;
        this.comscoreChannelName = builder.comscoreChannelName;
        this.comscoreVodChannelId = builder.comscoreVodChannelId;
        this.security = builder.security;
        this.mimeType = builder.mimeType;
        this.videoLiveProgramStartTime = builder.videoLiveProgramStartTime;
        this.videoLiveProgramEndTime = builder.videoLiveProgramEndTime;
    }

    /**
     * Each getter returns its stored value unchanged, or null where the builder left it unset.
     */
    public String type() {
        return type;
    }

    public String guid() {
        return guid;
    }

    public String title() {
        return title;
    }

    public String url() {
        return url;
    }

    public String mediaPublicUrl() {
        return mediaPublicUrl;
    }

    public String pageUrl() {
        return pageUrl;
    }

    /**
     * May return null; callers that unbox to int must check first.
     */
    public Integer playhead() {
        return playhead;
    }

    /**
     * May return null, like playhead and duration.
     */
    public Integer durationFromPlayer() {
        return durationFromPlayer;
    }

    public Integer duration() {
        return duration;
    }

    public String parentalRating() {
        return parentalRating;
    }

    public String trafficLight() {
        return trafficLight;
    }

    public String area() {
        return area;
    }

    public String genre() {
        return genre;
    }

    public String category() {
        return category;
    }

    public String callSign() {
        return callSign;
    }

    public String episodeId() {
        return episodeId;
    }

    public String episodeNumber() {
        return episodeNumber;
    }

    public String seasonNumber() {
        return seasonNumber;
    }

    public String seriesId() {
        return seriesId;
    }

    public String brandId() {
        return brandId;
    }

    public String brandTitle() {
        return brandTitle;
    }

    public String subBrandId() {
        return subBrandId;
    }

    public String subBrandTitle() {
        return subBrandTitle;
    }

    public String thumbnailUrl() {
        return thumbnailUrl;
    }

    public String channelName() {
        return channelName;
    }

    public String availableDate() {
        return availableDate;
    }

    public String comscoreChannelId() {
        return comscoreChannelId;
    }

    public String comscoreChannelName() {
        return comscoreChannelName;
    }

    public String comscoreVodChannelId() {
        return comscoreVodChannelId;
    }

    public String security() {
        return security;
    }

    public String mimeType() {
        return mimeType;
    }

    public String videoLiveProgramStartTime() {
        return videoLiveProgramStartTime;
    }

    public String videoLiveProgramEndTime() {
        return videoLiveProgramEndTime;
    }

    /**
     * Mutable builder in which every field starts null and each setter overwrites its own field,
     * so the last call for a field wins.
     */
    public static final class Builder {
        private String type;
        private String guid;
        private String title;
        private String url;
        private String mediaPublicUrl;
        private String pageUrl;
        /**
         * Boxed, so a value never given is null rather than zero.
         */
        private Integer playhead;
        private Integer durationFromPlayer;
        private Integer duration;
        private String parentalRating;
        private String trafficLight;
        private String area;
        private String genre;
        private String category;
        private String callSign;
        private String episodeId;
        private String episodeNumber;
        private String seasonNumber;
        private String seriesId;
        private String brandId;
        private String brandTitle;
        private String subBrandId;
        private String subBrandTitle;
        private String thumbnailUrl;
        private String channelName;
        private String availableDate;
        private String comscoreChannelId;
        private String comscoreChannelName;
        private String comscoreVodChannelId;
        private String security;
        private String mimeType;
        private String videoLiveProgramStartTime;
        private String videoLiveProgramEndTime;

        /**
         * Each setter stores its argument, null included, and returns this so calls can chain, as
         * in new Builder().type(a).title(b).build().
         */
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder guid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder mediaPublicUrl(String mediaPublicUrl) {
            this.mediaPublicUrl = mediaPublicUrl;
            return this;
        }

        public Builder pageUrl(String pageUrl) {
            this.pageUrl = pageUrl;
            return this;
        }

        /**
         * Passing null clears a playhead set earlier.
         */
        public Builder playhead(Integer playhead) {
            this.playhead = playhead;
            return this;
        }

        public Builder durationFromPlayer(Integer durationFromPlayer) {
            this.durationFromPlayer = durationFromPlayer;
            return this;
        }

        public Builder duration(Integer duration) {
            this.duration = duration;
            return this;
        }

        public Builder parentalRating(String parentalRating) {
            this.parentalRating = parentalRating;
            return this;
        }

        public Builder trafficLight(String trafficLight) {
            this.trafficLight = trafficLight;
            return this;
        }

        public Builder area(String area) {
            this.area = area;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder callSign(String callSign) {
            this.callSign = callSign;
            return this;
        }

        public Builder episodeId(String episodeId) {
            this.episodeId = episodeId;
            return this;
        }

        public Builder episodeNumber(String episodeNumber) {
            this.episodeNumber = episodeNumber;
            return this;
        }

        public Builder seasonNumber(String seasonNumber) {
            this.seasonNumber = seasonNumber;
            return this;
        }

        public Builder seriesId(String seriesId) {
            this.seriesId = seriesId;
            return this;
        }

        public Builder brandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public Builder brandTitle(String brandTitle) {
            this.brandTitle = brandTitle;
            return this;
        }

        public Builder subBrandId(String subBrandId) {
            this.subBrandId = subBrandId;
            return this;
        }

        public Builder subBrandTitle(String subBrandTitle) {
            this.subBrandTitle = subBrandTitle;
            return this;
        }

        public Builder thumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder channelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder availableDate(String availableDate) {
            this.availableDate = availableDate;
            return this;
        }

        public Builder comscoreChannelId(String comscoreChannelId) {
            this.comscoreChannelId = comscoreChannelId;
            return this;
        }

        public Builder comscoreChannelName(String comscoreChannelName) {
            this.comscoreChannelName = comscoreChannelName;
            return this;
        }

        public Builder comscoreVodChannelId(String comscoreVodChannelId) {
            this.comscoreVodChannelId = comscoreVodChannelId;
            return this;
        }

        public Builder security(String security) {
            this.security = security;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder videoLiveProgramStartTime(String videoLiveProgramStartTime) {
            this.videoLiveProgramStartTime = videoLiveProgramStartTime;
            return this;
        }

        public Builder videoLiveProgramEndTime(String videoLiveProgramEndTime) {
            this.videoLiveProgramEndTime = videoLiveProgramEndTime;
            return this;
        }

        /**
         * Can be called more than once, and each call makes a new instance from the current
         * values. For example, build, then title(x), then build again gives two objects that
         * differ only in title.
         */
        public AnalyticsVideoContentData build() {
            return new AnalyticsVideoContentData(this);
        }
    }
}
