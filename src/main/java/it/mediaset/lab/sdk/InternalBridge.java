package it.mediaset.lab.sdk;

import okhttp3.OkHttpClient;

/**
 * What the SDK hands each kit: the context updater, whether a kit refreshes signatures, and the
 * shared HTTP client.
 */
public class InternalBridge {
    private final RTILabContextUpdater contextUpdater;
    private final boolean userSignatureRefresher;
    private final OkHttpClient baseOkHttpClient;

    InternalBridge(RTILabContextUpdater contextUpdater, boolean userSignatureRefresher, OkHttpClient baseOkHttpClient) {
        this.contextUpdater = contextUpdater;
        this.userSignatureRefresher = userSignatureRefresher;
        this.baseOkHttpClient = baseOkHttpClient;
    }

    public RTILabContextUpdater getContextUpdater() { return contextUpdater; }

    public boolean hasUserSignatureRefresher() { return userSignatureRefresher; }

    public OkHttpClient getBaseOkHttpClient() { return baseOkHttpClient; }
}
