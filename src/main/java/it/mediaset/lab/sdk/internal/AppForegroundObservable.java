/*
 * Counts the application's started activities and turns each crossing of zero into true or false
 * on a BehaviorSubject that starts at false. A single instance registers the lifecycle callbacks
 * once; each subscriber gets the latest value first, then only changes.
 */
package it.mediaset.lab.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Whether any activity of the app is started: true in the foreground, false in the background.
 * New subscribers get the current value first.
 */
public final class AppForegroundObservable extends Observable<Boolean> {
    private static AppForegroundObservable instance;

    private final BehaviorSubject<Boolean> foreground = BehaviorSubject.createDefault(false);
    /**
     * Activities started but not yet stopped, changed only by the lifecycle callbacks below.
     */
    private int started;

    public static synchronized AppForegroundObservable getInstance(Context context) {
        if (instance == null) instance = new AppForegroundObservable((Application) context.getApplicationContext());
        return instance;
    }

    private AppForegroundObservable(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Emits true only on the step from zero to one, so moving between activities, where
            // the next starts before the last stops, stays in the foreground.
            @Override public void onActivityStarted(Activity activity) { if (started++ == 0) foreground.onNext(true); }

            @Override public void onActivityStopped(Activity activity) { if (--started == 0) foreground.onNext(false); }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override public void onActivityResumed(Activity activity) {}

            @Override public void onActivityPaused(Activity activity) {}

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Override
    protected void subscribeActual(Observer<? super Boolean> observer) {
        // Each subscriber gets its own distinctUntilChanged, so it never sees the same value twice
        // in a row.
        foreground.distinctUntilChanged().subscribe(observer);
    }
}
