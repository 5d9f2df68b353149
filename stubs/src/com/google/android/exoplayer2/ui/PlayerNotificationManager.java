// Stand-in for ExoPlayer's PlayerNotificationManager (its Builder is not served at a version that
// fits the served core): it posts the playback notification with the adapter's title, text and
// icon, and a play/pause and a stop action that go through the control dispatcher.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;

public class PlayerNotificationManager {
    public static final String ACTION_PLAY_PAUSE = "com.google.android.exoplayer.playpause";
    public static final String ACTION_STOP = "com.google.android.exoplayer.stop";

    public interface MediaDescriptionAdapter {
        CharSequence getCurrentContentTitle(Player player);

        @Nullable PendingIntent createCurrentContentIntent(Player player);

        @Nullable CharSequence getCurrentContentText(Player player);

        @Nullable Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    public interface NotificationListener {
        default void onNotificationCancelled(int notificationId, boolean dismissedByUser) {}

        default void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {}
    }

    public final class BitmapCallback {
        /**
         * The bitmap is ignored and invalidate only asks the adapter for the icon again; the real
         * manager puts the given bitmap into the notification.
         */
        public void onBitmap(Bitmap bitmap) { invalidate(); }
    }

    public static class Builder {
        private final Context context;
        private final int notificationId;
        private final String channelId;
        private MediaDescriptionAdapter adapter;
        private NotificationListener listener;

        public Builder(Context context, int notificationId, String channelId) {
            this.context = context;
            this.notificationId = notificationId;
            this.channelId = channelId;
        }

        public Builder setMediaDescriptionAdapter(MediaDescriptionAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setNotificationListener(NotificationListener listener) {
            this.listener = listener;
            return this;
        }

        public PlayerNotificationManager build() {
            return new PlayerNotificationManager(context, notificationId, channelId, adapter, listener);
        }
    }

    private final Context context;
    private final int notificationId;
    private final String channelId;
    private final MediaDescriptionAdapter adapter;
    @Nullable private final NotificationListener listener;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) { invalidate(); }
    };
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (player == null) return;
            if (ACTION_PLAY_PAUSE.equals(intent.getAction())) {
                // This only flips playWhenReady; the real manager also prepares an idle player and
                // seeks an ended one before playing.
                controlDispatcher.dispatchSetPlayWhenReady(player, !player.getPlayWhenReady());
            } else if (ACTION_STOP.equals(intent.getAction())) {
                controlDispatcher.dispatchStop(player, true);
            }
        }
    };
    @Nullable private Player player;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private boolean usePlayPauseActions = true;
    private boolean useChronometer = true;
    private int color;
    private boolean colorized;
    @Nullable private MediaSessionCompat.Token mediaSessionToken;
    @Nullable public Notification notification;

    PlayerNotificationManager(Context context, int notificationId, String channelId, MediaDescriptionAdapter adapter, @Nullable NotificationListener listener) {
        this.context = context.getApplicationContext();
        this.notificationId = notificationId;
        this.channelId = channelId;
        this.adapter = adapter;
        this.listener = listener;
        IntentFilter filter = new IntentFilter(ACTION_PLAY_PAUSE);
        filter.addAction(ACTION_STOP);
        this.context.registerReceiver(actionReceiver, filter);
    }

    public void setPlayer(@Nullable Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.removeListener(playerListener);
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            invalidate();
        } else if (notification != null) {
            NotificationManagerCompat.from(context).cancel(notificationId);
            notification = null;
            if (listener != null) listener.onNotificationCancelled(notificationId, false);
        }
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) { this.controlDispatcher = controlDispatcher; }

    /**
     * This is ignored, as is setUsePreviousAction: no next or previous action is ever added,
     * unlike the real manager.
     */
    public void setUseNextAction(boolean useNextAction) {}

    public void setUsePreviousAction(boolean usePreviousAction) {}

    public void setUsePlayPauseActions(boolean usePlayPauseActions) { this.usePlayPauseActions = usePlayPauseActions; }

    public void setUseChronometer(boolean useChronometer) { this.useChronometer = useChronometer; }

    public void setColor(int color) { this.color = color; }

    public void setColorized(boolean colorized) { this.colorized = colorized; }

    /**
     * The token is kept but never used, so the notification gets no media style or session token,
     * unlike the real manager.
     */
    public void setMediaSessionToken(MediaSessionCompat.Token token) { mediaSessionToken = token; }

    /** Builds the notification again from the adapter and posts it, while a player is set. */
    public void invalidate() {
        Player player = this.player;
        if (player == null) return;
        // Ongoing follows playWhenReady alone; the real manager also requires a buffering or ready
        // state.
        boolean playing = player.getPlayWhenReady();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(adapter.getCurrentContentTitle(player))
            .setContentText(adapter.getCurrentContentText(player))
            .setLargeIcon(adapter.getCurrentLargeIcon(player, new BitmapCallback()))
            .setContentIntent(adapter.createCurrentContentIntent(player))
            .setColor(color)
            .setColorized(colorized)
            .setUsesChronometer(useChronometer)
            .setOngoing(playing);
        if (usePlayPauseActions) {
            builder.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pause" : "Play", broadcast(ACTION_PLAY_PAUSE));
        }
        // The stop action is always added, where the real manager adds it only after
        // setUseStopAction(true).
        builder.addAction(android.R.drawable.ic_delete, "Stop", broadcast(ACTION_STOP));
        notification = builder.build();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        if (listener != null) listener.onNotificationPosted(notificationId, notification, playing);
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
