// Stand-in for a Cast device on the network (the device and Google Play services' discovery are
// not rebuilt): a media route provider that publishes one TV route and keeps what is done with it.
package standin.cast;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public final class CastDeviceRouteProvider extends MediaRouteProvider {
    public static final String ROUTE_ID = "standin-cast-tv";
    public final List<String> events = new ArrayList<>();

    public CastDeviceRouteProvider(Context context, String name) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
            .addRoute(new MediaRouteDescriptor.Builder(ROUTE_ID, name)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .addControlFilter(filter)
                .setEnabled(true)
                .build())
            .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
            @Override
            public void onSelect() { events.add("select " + routeId); }

            @Override
            public void onUnselect(int reason) { events.add("unselect " + routeId); }
        };
    }
}
