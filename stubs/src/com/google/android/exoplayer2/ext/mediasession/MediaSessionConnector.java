// Stand-in for ExoPlayer's media session extension (not served at a version that fits the served
// core): it keeps the session's playback state, queue and custom actions in step with the player
// and passes the session's commands (play, pause, stop, skip, custom actions) to it.
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * No media metadata is set on the session, while the real connector fills it from the player by
 * default; only play, pause, stop, skips and custom actions reach the player.
 */
public final class MediaSessionConnector {

    public interface CustomActionProvider {
        void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, @Nullable Bundle extras);

        @Nullable PlaybackStateCompat.CustomAction getCustomAction(Player player);
    }

    public interface QueueNavigator {
        long getSupportedQueueNavigatorActions(Player player);

        void onTimelineChanged(Player player);

        void onSkipToPrevious(Player player, ControlDispatcher controlDispatcher);

        void onSkipToNext(Player player, ControlDispatcher controlDispatcher);
    }

    public final MediaSessionCompat mediaSession;
    private final ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private final Map<String, CustomActionProvider> customActions = new LinkedHashMap<>();
    private List<CustomActionProvider> customActionProviders = Collections.emptyList();
    @Nullable private QueueNavigator queueNavigator;
    @Nullable private Player player;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) { invalidateMediaSessionPlaybackState(); }
    };

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // This only sets playWhenReady; the real connector also prepares an idle player and
            // seeks an ended one back to its start before playing.
            @Override public void onPlay() { if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, true); }

            @Override public void onPause() { if (player != null) controlDispatcher.dispatchSetPlayWhenReady(player, false); }

            @Override public void onStop() { if (player != null) controlDispatcher.dispatchStop(player, true); }

            @Override public void onSkipToNext() { if (player != null && queueNavigator != null) queueNavigator.onSkipToNext(player, controlDispatcher); }

            @Override public void onSkipToPrevious() { if (player != null && queueNavigator != null) queueNavigator.onSkipToPrevious(player, controlDispatcher); }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                CustomActionProvider provider = customActions.get(action);
                if (player != null && provider != null) {
                    provider.onCustomAction(player, controlDispatcher, action, extras);
                    invalidateMediaSessionPlaybackState();
                }
            }
        });
    }

    public void setPlayer(@Nullable Player player) {
        if (this.player != null) this.player.removeListener(playerListener);
        this.player = player;
        if (player != null) player.addListener(playerListener);
        invalidateMediaSessionPlaybackState();
        invalidateMediaSessionQueue();
    }

    public void setCustomActionProviders(CustomActionProvider... providers) {
        customActionProviders = new ArrayList<>();
        Collections.addAll(customActionProviders, providers);
        invalidateMediaSessionPlaybackState();
    }

    public void setQueueNavigator(@Nullable QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
        invalidateMediaSessionQueue();
    }

    public void invalidateMediaSessionQueue() {
        if (player != null && queueNavigator != null) queueNavigator.onTimelineChanged(player);
    }

    public void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        customActions.clear();
        if (player == null) {
            mediaSession.setPlaybackState(builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0).build());
            return;
        }
        for (CustomActionProvider provider : customActionProviders) {
            PlaybackStateCompat.CustomAction action = provider.getCustomAction(player);
            if (action != null) {
                customActions.put(action.getAction(), provider);
                builder.addCustomAction(action);
            }
        }
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING: state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED; break;
            case Player.STATE_READY: state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED; break;
            case Player.STATE_ENDED: state = PlaybackStateCompat.STATE_STOPPED; break;
            default: state = PlaybackStateCompat.STATE_NONE;
        }
        // The set of actions is fixed; the real connector can also offer seeking, and it reports a
        // player error as an error state, which here falls to STATE_NONE.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if (queueNavigator != null) actions |= queueNavigator.getSupportedQueueNavigatorActions(player);
        builder.setActions(actions).setState(state, player.getCurrentPosition(), player.getPlaybackParameters().speed);
        mediaSession.setPlaybackState(builder.build());
    }
}
