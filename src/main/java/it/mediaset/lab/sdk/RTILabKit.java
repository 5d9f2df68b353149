/*
 * Base class for feature modules that RTILabSDK creates by reflection through the four-argument
 * constructor and then initializes. A subclass gets the app context, the config resolver and the
 * two bridges it shares with the SDK. It calls notifyReady() once setup is done, and from then on
 * ready() completes for current and later subscribers.
 */
package it.mediaset.lab.sdk;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.subjects.CompletableSubject;

public abstract class RTILabKit {
    final Context context;

    final RTILabConfigResolver configResolver;
    final InternalBridge internalBridge;
    final AnalyticsBridge analyticsBridge;
    /**
     * CompletableSubject keeps its completion, so subscribers that arrive after notifyReady()
     * complete at once; later onComplete calls are ignored.
     */
    final CompletableSubject readySubject = CompletableSubject.create();

    protected RTILabKit(final Context context, final RTILabConfigResolver resolver, final InternalBridge internalBridge, final AnalyticsBridge analyticsBridge) {
        this.context = context;
        this.configResolver = resolver;
        this.internalBridge = internalBridge;
        this.analyticsBridge = analyticsBridge;
    }

    public Context getContext() {
        return context;
    }

    protected abstract void initialize();

    protected void notifyReady() {
        readySubject.onComplete();
    }

    public Completable ready() {
        return readySubject;
    }

    protected RTILabConfigResolver getConfigResolver() {
        return configResolver;
    }

    protected AnalyticsBridge getAnalyticsBridge() {
        return analyticsBridge;
    }

    protected InternalBridge getInternalBridge() { return internalBridge; }

    public static class NotReadyException extends Exception {}
}
