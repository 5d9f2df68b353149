/*
 * Holds one video-player analytics event (lifecycle, playback or ad) and turns it into a
 * string-keyed map for an AnalyticsHit consumer. Callers fill the nested Builder in any order, and
 * build passes the builder to the private constructor, which copies each field once. analyticsData
 * then reads the event's own fields and its content, error, ad and referer objects. Groups that
 * belong to an optional holder are written only when that holder is present, while the others are
 * written every time, even as null. isAdEvent sorts the event from its type string alone, and
 * analyticsHitType and analyticsTitle give the same answer for every event.
 */
package it.mediaset.lab.sdk;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import static it.mediaset.lab.sdk.AnalyticsVideoEventConstants.*;

/**
 * Encapsulates common video information sent as an analytics video event.
 */
public class AnalyticsVideoEvent implements AnalyticsHit {
    /**
     * Values for the type field. analyticsData sends the chosen one under EVENT_TYPE, and
     * isAdEvent treats exactly the sixteen TYPE_AD_ values below as ad events.
     */
    public static final String TYPE_INITIALIZE = "initialize";
    public static final String TYPE_PREPARE_TO_PLAY = "prepareToPlay";
    public static final String TYPE_RESOLVING_ASSET = "resolvingAsset";
    public static final String TYPE_READY = "ready";
    public static final String TYPE_PLAYING = "playing";
    public static final String TYPE_PLAY = "play";
    public static final String TYPE_PAUSE = "pause";
    public static final String TYPE_EOF = "eof";
    public static final String TYPE_COMPLETE = "complete";
    public static final String TYPE_STOP = "stop";
    public static final String TYPE_ALIVE = "alive";
    public static final String TYPE_AD_CALL_START = "adCallStart";
    public static final String TYPE_AD_CALL_END = "adCallEnd";
    public static final String TYPE_AD_ERROR = "adError";
    public static final String TYPE_AD_BUFFER_START = "adBufferStart";
    public static final String TYPE_AD_BUFFER_END = "adBufferEnd";
    public static final String TYPE_AD_CLICK = "adClick";
    public static final String TYPE_AD_IMPRESSION_START = "adImpressionStart";
    public static final String TYPE_AD_IMPRESSION_END = "adImpressionEnd";
    public static final String TYPE_AD_RESUME = "adResume";
    public static final String TYPE_AD_PAUSE = "adPause";
    public static final String TYPE_AD_SLOT_START = "adSlotStart";
    public static final String TYPE_AD_SLOT_END = "adSlotEnd";
    public static final String TYPE_AD_FIRST_QUARTILE = "adFirstQuartile";
    public static final String TYPE_AD_MIDPOINT = "adMidpoint";
    public static final String TYPE_AD_THIRD_QUARTILE = "adThirdQuartile";
    public static final String TYPE_AD_SKIPPED = "adSkipped";
    public static final String TYPE_BUFFER_START = "bufferStart";
    public static final String TYPE_BUFFER_END = "bufferEnd";
    public static final String TYPE_LOADED_METADATA = "loadedMetadata";
    public static final String TYPE_SEEK = "seek";
    /**
     * Plain string values that are not event types; the shown code never checks them, so they
     * reach the map only when a caller passes one to a setter such as reason or playReason. SEEK
     * holds the same text as TYPE_SEEK.
     */
    public static final String AD = "ad";
    public static final String BINGE = "binge";
    public static final String CLIENT_PLAY = "clientPlay";
    public static final String SEEK_TO_START_TIME = "seekToStartTime";
    public static final String SEEK = "seek";
    public static final String REPLAY = "replay";
    public static final String NEXT = "next";
    public static final String PREVIOUS = "previous";
    public static final String BACK_TO_LIVE = "backToLive";
    public static final String END_RESTART = "endRestart";
    public static final String END_VOD = "endVod";
    public static final String RESTART = "restart";
    public static final String USER_INTERACTION = "userInteraction";
    /**
     * Values for viewModes, sent unchanged under VIEW_MODE.
     */
    public static final String VIEW_MODE_INLINE = "inline";
    public static final String VIEW_MODE_FLOATING = "floating";
    public static final String VIEW_MODE_FULLSCREEN = "fullscreen";
    public static final String VIEW_MODE_REMOTE = "remote";

    @NonNull
    private final String type;
    @NonNull
    private final String playerName;
    @NonNull
    private final String playerVersion;
    @Nullable
    private final String playerUID;
    @Nullable
    private final String playRequestUID;
    @Nullable
    private final String behavior;
    @NonNull
    private final AnalyticsVideoContentData content;
    @Nullable
    private final AnalyticsVideoAdData ad;
    @Nullable
    private final AnalyticsVideoReferer referer;
    @NonNull
    private final Map<String, String> networkMetrics;

    @Nullable
    private final AnalyticsVideoError error;
    private boolean isAutoPlay;
    @Nullable
    private final Activity currentActivity;
    private final double volume;
    @Nullable
    private final String viewModes;
    @Nullable
    private final String reason;
    @Nullable
    private final String playReason;

    /**
     * Copies each builder field by reference and does no checks. The networkMetrics map and the
     * nested content, ad, referer and error objects are therefore shared with whoever handed them
     * to the builder, so later changes to them show through. A field marked non-null is null here
     * if its setter was never called.
     */
    private AnalyticsVideoEvent(Builder builder) {
        this.type = builder.type;
        this.playerName = builder.playerName;
        this.playerVersion = builder.playerVersion;
        this.playerUID = builder.playerUID;
        this.playRequestUID = builder.playRequestUID;
        this.content = builder.content;
        this.ad = builder.ad;
        this.referer = builder.referer;
        this.networkMetrics = builder.networkMetrics;
        this.isAutoPlay = builder.isAutoPlay;
        this.error = builder.error;
        this.volume = builder.volume;
        this.viewModes = builder.viewModes;
        this.reason = builder.reason;
        this.currentActivity = builder.currentActivity;
        this.behavior = builder.behavior;
        this.playReason = builder.playReason;
    }

    @NonNull
    public String type() {
        return type;
    }

    @NonNull
    public String playerName() {
        return playerName;
    }

    @NonNull
    public String playerVersion() {
        return playerVersion;
    }

    @Nullable
    public String playerUID() {
        return playerUID;
    }

    @Nullable
    public String playRequestUID() {
        return playRequestUID;
    }

    @Nullable
    public String behavior() {
        return behavior;
    }

    @NonNull
    public AnalyticsVideoContentData content() {
        return content;
    }

    @Nullable
    public AnalyticsVideoAdData ad() {
        return ad;
    }

    @Nullable
    public AnalyticsVideoReferer referer() {
        return referer;
    }

    @NonNull
    public Map<String, String> networkMetrics() {
        return networkMetrics;
    }


    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    @Nullable
    public AnalyticsVideoError error() {
        return error;
    }

    @Nullable
    public Activity currentActivity() {
        return currentActivity;
    }

    public double volume() {
        return volume;
    }

    @Nullable
    public String viewModes() {
        return viewModes;
    }

    @Nullable
    public String reason() {
        return reason;
    }

    @Nullable
    public String playReason() {
        return playReason;
    }

    @NonNull
    @Override
    public Map<String, ?> analyticsData() {
        // A HashMap allows null values, so optional values that are unset still become explicit
        // null entries in the always-written groups below.
        Map<String, Object> map = new HashMap<>();

        // These player-level keys are written on every call, whether or not the value is null;
        // AUTOPLAY gets a boxed Boolean and VOLUME a boxed Double.
        map.put(EVENT_TYPE, type());
        map.put(PLAYER_NAME, playerName());
        map.put(PLAYER_VERSION, playerVersion());
        map.put(PLAYER_ID, playerUID());
        map.put(PLAY_REQUEST_ID, playRequestUID());
        map.put(PLAY_REQUEST_REASON, playReason());
        map.put(AUTOPLAY, isAutoPlay());
        map.put(BEHAVIOR, behavior());

        // The error keys appear only when an error is attached, so an event without one has no
        // ERROR_CODE or ERROR_MESSAGE key at all, rather than null entries.
        if(error() != null) {
            map.put(ERROR_CODE, error().errorCode());
            map.put(ERROR_MESSAGE, error().errorMessage());
        }

        map.put(VOLUME, volume());

        // content must be non-null from here on, because every content() call dereferences it; an
        // event built without content makes analyticsData throw NullPointerException. The
        // content's own type goes under video_type, kept apart from the event type under
        // video_event_type.
        map.put(PLAY_REQUEST_TYPE, content().type());
        map.put(ID_CODE, content().guid());
        map.put(NAME, content().title());
        map.put(ASSET_URL, content().url());
        map.put(URL, content().mediaPublicUrl());
        map.put(PAGE_URL, content().pageUrl());
        map.put(PLAYHEAD, content().playhead());
        // The duration reported by the player and the content's own duration go under two separate
        // keys, so both are sent side by side.
        map.put(ASSET_DURATION, content().durationFromPlayer());
        map.put(DURATION, content().duration());

        map.put(PARENTAL_RATING, content().parentalRating());
        map.put(TRAFFIC_LIGHT, content().trafficLight());
        map.put(AREA, content().area());
        map.put(GENRE, content().genre());
        map.put(CATEGORY, content().category());
        map.put(CHANNEL_ID, content().callSign());
        map.put(EPISODE_ID, content().episodeId());
        map.put(EPISODE_NUMBER, content().episodeNumber());
        map.put(SEASON_NUMBER, content().seasonNumber());
        map.put(SERIES_ID, content().seriesId());
        map.put(BRAND_ID, content().brandId());
        map.put(BRAND_TITLE, content().brandTitle());
        map.put(SUB_BRAND_ID, content().subBrandId());
        map.put(SUB_BRAND_TITLE, content().subBrandTitle());
        map.put(THUMBNAIL, content().thumbnailUrl());
        map.put(CHANNEL_NAME, content().channelName());
        map.put(DIGITAL_AIRDATE, content().availableDate());

        map.put(COMSCORE_CHANNEL_ID, content().comscoreChannelId());
        map.put(COMSCORE_CHANNEL_NAME, content().comscoreChannelName());
        map.put(COMSCORE_VOD_CHANNEL_ID, content().comscoreVodChannelId());

        map.put(SECURITY, content().security());

        map.put(MIME_TYPE, content().mimeType());

        // These two read the content field directly; it is the same object that content() returns.
        map.put(LIVE_PROGRAM_START_TIME, content.videoLiveProgramStartTime());
        map.put(LIVE_PROGRAM_END_TIME, content.videoLiveProgramEndTime());

        // The ad keys depend only on whether ad data was attached, not on isAdEvent. So an adClick
        // event built without ad data has no AD_ keys, and a playing event that carries ad data
        // gets all of them.
        if(ad() != null) {
            map.put(AD_SLOT_ID, ad().slotId());
            map.put(AD_SLOT_TYPE, ad().slotPositionClass());
            map.put(AD_SLOT_PLAYHEAD, ad().slotPlayhead());
            map.put(AD_INSTANCE_ID, ad().instanceId());
            map.put(AD_CREATIVE_PLAYHEAD, ad().creativePlayhead());
            map.put(AD_CREATIVE_DURATION, ad().creativeDuration());
            map.put(AD_TOTAL_SLOT_COUNT, ad().totalSlotCount());
            map.put(AD_INSTANCES_COUNT, ad().instancesCount());
            map.put(AD_CURRENT_INSTANCES_INDEX, ad().instanceCurrentIndex());
            map.put(AD_CREATIVE_API, ad().creativeApi());
            map.put(AD_UNIVERSAL_ID, ad().universalAdId());
        }

        // Referer data is checked at two levels, and each inner holder adds its keys only when
        // present. For example, a referer built with only playRequestReferer adds REFERER_ID and
        // REFERER_PLAYREQUEST_ID but no RECOMMENDER_ keys.
        if(referer() != null) {
            if(referer().recommenderContext() != null) {
                map.put(RECOMMENDER_TRACKID, referer().recommenderContext().trackId());
                map.put(RECOMMENDER_UXREFERENCE, referer().recommenderContext().uxReference());
                map.put(RECOMMENDER_NORMALIZED_CTITLE, referer().recommenderContext().normalizedCTitle());
                map.put(RECOMMENDER_CID, referer().recommenderContext().cId());
            }
            if(referer().playRequestReferer() != null) {
                map.put(REFERER_ID, referer().playRequestReferer().programGuid());
                map.put(REFERER_PLAYREQUEST_ID, referer().playRequestReferer().playRequestUID());
            }
        }

        // View mode and reason are always written, as null entries when unset.
        map.put(VIEW_MODE, viewModes());
        map.put(REASON, reason());
        Log.d("AnalyticsNewVideoEvent", "analyticsData: "+map.toString());
        return map;
    }

    @NonNull
    @Override
    public AnalyticsHitType analyticsHitType() {
        // Every video event reports the same hit type and title, whatever its type; events differ
        // only in the map that analyticsData returns.
        return AnalyticsHitType.EVENT;
    }

    /**
     * Compares the type string in a String switch, so type must be non-null or this throws
     * NullPointerException. All sixteen TYPE_AD_ constants return true; any other string returns
     * false, including unknown ones. For example, adSkipped gives true and bufferStart gives
     * false.
     */
    public boolean isAdEvent() {
        switch (type()) {
            case TYPE_AD_CALL_START:
            case TYPE_AD_CALL_END:
            case TYPE_AD_ERROR:
            case TYPE_AD_BUFFER_START:
            case TYPE_AD_BUFFER_END:
            case TYPE_AD_CLICK:
            case TYPE_AD_IMPRESSION_START:
            case TYPE_AD_IMPRESSION_END:
            case TYPE_AD_RESUME:
            case TYPE_AD_PAUSE:
            case TYPE_AD_SLOT_START:
            case TYPE_AD_SLOT_END:
            case TYPE_AD_FIRST_QUARTILE:
            case TYPE_AD_MIDPOINT:
            case TYPE_AD_THIRD_QUARTILE:
            case TYPE_AD_SKIPPED:
                return true;
            default:
                return false;
        }
    }

    @NonNull
    @Override
    public String analyticsTitle() {
        return "video:analytics";
    }

    /**
     * Source-retention marker annotations with no elements. They label parameters such as the type
     * setter's, but they are dropped from the class files, so nothing enforces them at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PlayRequestChangeReasons {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Reasons {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewModes {
    }

    /**
     * Mutable collector of event fields. Each setter overwrites its field and returns the builder
     * for chaining, and build may be called more than once, each time making a new event from the
     * current values. Fields that are never set keep Java defaults: null for objects, false for
     * isAutoPlay and 0.0 for volume.
     */
    public static final class Builder {

        private String type;
        private String playerName;
        private String playerVersion;
        private String playerUID;
        private String playRequestUID;
        private String behavior;
        private AnalyticsVideoContentData content;
        private AnalyticsVideoAdData ad;
        private AnalyticsVideoReferer referer;
        private Map<String, String> networkMetrics;
        private Long bandwidth;

        private AnalyticsVideoError error;
        private boolean isAutoPlay;
        private double volume;
        private String viewModes;
        private String reason;
        private String playReason;

        private Activity currentActivity;

        public Builder type(@Type @NonNull String type) {
            this.type = type;
            return this;
        }

        public Builder playerName(@NonNull String playerName) {
            this.playerName = playerName;
            return this;
        }

        public Builder playerVersion(@NonNull String playerVersion) {
            this.playerVersion = playerVersion;
            return this;
        }

        public Builder playerUID(@Nullable String playerUID) {
            this.playerUID = playerUID;
            return this;
        }

        public Builder playRequestUID(@Nullable String playRequestUID) {
            this.playRequestUID = playRequestUID;
            return this;
        }

        public Builder behavior(@Nullable String behavior) {
            this.behavior = behavior;
            return this;
        }

        public Builder content(@NonNull AnalyticsVideoContentData content) {
            this.content = content;
            return this;
        }

        public Builder ad(@Nullable AnalyticsVideoAdData ad) {
            this.ad = ad;
            return this;
        }

        public Builder referer(@Nullable AnalyticsVideoReferer referer) {
            this.referer = referer;
            return this;
        }

        public Builder networkMetrics(@NonNull Map<String, String> networkMetrics) {
            this.networkMetrics = networkMetrics;
            return this;
        }

        public Builder error(@Nullable AnalyticsVideoError error) {
            this.error = error;
            return this;
        }

        public Builder isAutoPlay(boolean isAutoPlay) {
            this.isAutoPlay = isAutoPlay;
            return this;
        }

        /**
         * Stored as given, with no range check, and sent under VOLUME.
         */
        public Builder volume(double volume) {
            this.volume = volume;
            return this;
        }

        public Builder viewModes(String viewModes) {
            this.viewModes = viewModes;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder playReason(String playReason) {
            this.playReason = playReason;
            return this;
        }

        public Builder currentActivity(Activity activity) {
            this.currentActivity = activity;
            return this;
        }

        /**
         * Callers must set type, playerName, playerVersion, content and networkMetrics before this
         * call. These fields are marked non-null, but nothing here checks them, and analyticsData
         * and isAdEvent dereference content and type.
         */
        public AnalyticsVideoEvent build() {
            return new AnalyticsVideoEvent(this);
        }
    }
}
