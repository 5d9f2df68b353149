package androidx.media;

import java.util.List;

/**
 * What a media browser client receives: the children a MediaBrowserServiceCompat sends.
 */
public final class ResultCollector {
    private ResultCollector() {}

    public static <T> MediaBrowserServiceCompat.Result<T> into(List<T> received) {
        return new MediaBrowserServiceCompat.Result<T>("test client") {
            @Override
            void onResultSent(T result) {
                received.add(result);
            }
        };
    }
}
