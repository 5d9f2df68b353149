package it.mediaset.lab.sdk;

import io.reactivex.Observable;

/**
 * The app's configuration as the SDK and its kits read it, one value stream per key.
 */
public interface RTILabConfigResolver {
    Observable<String> get(String key);
}
